// Stand-in for Google sign-in (Google Play services), which needs Google's servers (see README).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
