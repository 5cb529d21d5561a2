package hu.quavozo.ontrack.ontrackmobile.authentication;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Asks GoogleAuthUtil for the token synchronously, on the task's background thread.
 */
public class GetNameInBackgroundWithSync extends AbstractGetNameTask {

    public GetNameInBackgroundWithSync(Context context, String email, String scope) {
        super(context, email, scope);
    }

    @Override
    protected String fetchToken() throws Exception {
        return GoogleAuthUtil.getToken(context, email, scope);
    }
}
