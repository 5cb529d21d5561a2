// Stand-in for Google sign-in (Google Play services), which needs Google's servers (see README).
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
