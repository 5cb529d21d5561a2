// Stand-in for Firebase, which needs Google's servers (see README).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** The push token of this install: made once per process, as no push server is reached. */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }
}
