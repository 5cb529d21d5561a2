/*
 * Collects an email and password, validates them through LoginViewModel on every edit, and returns
 * them to the calling activity once both pass. One TextWatcher is shared by both fields and feeds
 * the current text of both to loginDataChanged, so the view model's LoginFormState reflects the
 * latest input. The button and the keyboard's done action both call login. login shows the state's
 * errors on the fields and, when the data is valid, sets RESULT_OK with "email" and "password"
 * extras and finishes.
 */
package hu.quavozo.ontrack.ontrackmobile.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import hu.quavozo.ontrack.ontrackmobile.R;

import java.util.Locale;

public class EmailPasswordInputActivity extends Activity {

    private LoginViewModel loginViewModel;
    private EditText emailEditText, passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_password_input);

        // The view model starts with both errors set, so pressing login before typing anything
        // flags both fields.
        loginViewModel = new LoginViewModel();

        emailEditText = findViewById(R.id.email);
        passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lower-casing with Locale.ROOT makes the domain check ignore case whatever the
                // device language is.
                String email = emailEditText.getText().toString().toLowerCase(Locale.ROOT);
                if (email.endsWith("@gmail.com")) {
                    // Addresses in this domain are pointed to the other login path, and OK closes
                    // this activity without setting a result.
                    new AlertDialog.Builder(EmailPasswordInputActivity.this)
                            .setMessage(getString(R.string.useLoginWithGoogle))
                            .setNeutralButton(getString(R.string.ok), ((dialog, which) -> finish()))
                            .show();
                }
                // Both fields are passed on every change, because an edit to either one can change
                // whether the whole form is valid.
                loginViewModel.loginDataChanged(emailEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        emailEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            // Returning false leaves the keyboard's default handling of the action in place.
            return false;
        });

        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        // Never null here, because the view model sets a state in its constructor and each
        // loginDataChanged call replaces it.
        LoginFormState loginFormState = loginViewModel.getLoginFormState().getValue();
        // At most one field carries an error, e.g. a valid email with a 3-character password shows
        // only the password error.
        if (loginFormState.getEmailError() != null) {
            emailEditText.setError(getString(loginFormState.getEmailError()));
        }
        if (loginFormState.getPasswordError() != null) {
            passwordEditText.setError(getString(loginFormState.getPasswordError()));
        }
        if (loginFormState.isDataValid()) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("email", emailEditText.getText().toString())
                    .putExtra("password", passwordEditText.getText().toString()));
            finish();
        }
    }
}
