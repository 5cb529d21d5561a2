/*
 * Gets a sign-in token on a background thread through fetchToken, which subclasses supply, and
 * stores it in shared preferences. The outcome goes back through an optional listener: any
 * exception thrown by fetchToken becomes the task's result and is reported by onError.
 */
package hu.quavozo.ontrack.ontrackmobile.authentication;

import android.content.Context;
import android.os.AsyncTask;

import hu.quavozo.ontrack.ontrackmobile.utils.SPUtils;

/**
 * Gets the Google account's sign-in token in the background and stores it under KEY_TOKEN, where
 * CommunicationService reads it. The listener hears of the outcome on the main thread.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Exception> {

    public interface AuthenticationListener {
        void onSuccess();

        void onError(Exception e);
    }

    protected final Context context;
    protected final String email;
    protected final String scope;
    private AuthenticationListener authenticationListener;

    protected AbstractGetNameTask(Context context, String email, String scope) {
        this.context = context;
        this.email = email;
        this.scope = scope;
    }

    public void setAuthenticationListener(AuthenticationListener authenticationListener) {
        this.authenticationListener = authenticationListener;
    }

    /**
     * Runs on the background thread, so it may block.
     */
    protected abstract String fetchToken() throws Exception;

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // The token is stored only if fetchToken returns. An exception skips the store and
            // becomes the result.
            SPUtils.refreshVariableInSP("KEY_TOKEN", fetchToken());
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        // With no listener set, the result is dropped.
        if (authenticationListener == null) {
            return;
        }
        if (error == null) {
            authenticationListener.onSuccess();
        } else {
            authenticationListener.onError(error);
        }
    }
}
