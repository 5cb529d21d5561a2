/*
 * Immutable result of one validation pass: either string resource IDs of the field errors, or a
 * validity flag with no errors.
 */
package hu.quavozo.ontrack.ontrackmobile.ui.login;

class LoginFormState {
    private final Integer emailError;
    private final Integer passwordError;
    private final boolean isDataValid;

    /**
     * A state built with this constructor is always invalid, even if both arguments are null.
     */
    LoginFormState(Integer emailError, Integer passwordError) {
        this.emailError = emailError;
        this.passwordError = passwordError;
        this.isDataValid = false;
    }

    LoginFormState(boolean isDataValid) {
        this.emailError = null;
        this.passwordError = null;
        this.isDataValid = isDataValid;
    }

    Integer getEmailError() {
        return emailError;
    }

    Integer getPasswordError() {
        return passwordError;
    }

    boolean isDataValid() {
        return isDataValid;
    }
}
