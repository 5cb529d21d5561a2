// Stand-in for Google sign-in (Google Play services), which needs Google's servers (see README).
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Issues the sign-in token of an account: the stand-in server (stubs/server) reads the account's
 * e-mail back from it and accepts it for that account alone.
 */
public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("no account");
        }
        return "standin." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
