/*
 * Holds the login form's validation state as LiveData and recomputes it from the raw email and
 * password on each loginDataChanged call. The email is checked first, and the password is only
 * checked once the email passes, so each new state carries at most one error.
 */
package hu.quavozo.ontrack.ontrackmobile.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import hu.quavozo.ontrack.ontrackmobile.R;

public class LoginViewModel extends ViewModel {

    private final MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();

    public LoginViewModel() {
        // Before any input has arrived, both fields count as invalid.
        loginFormState.setValue(new LoginFormState(R.string.invalid_email, R.string.invalid_password));
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    public void loginDataChanged(String email, String password) {
        if (!isEmailValid(email)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_email, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    // Email address format check
    private boolean isEmailValid(String email) {
        if (email == null) {
            return false;
        }
        // matches() needs the whole string to fit the platform's email pattern, not just part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Password must have at least 5 characters after trimming
    private boolean isPasswordValid(String password) {
        // E.g. "  abc  " trims to 3 characters and fails, while "abcde" passes.
        return password != null && password.trim().length() >= 5;
    }
}
