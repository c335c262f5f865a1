// Stand-in for Firebase's FirebaseInstanceId (no Firebase host here): one random token for the
// app's run, given directly (getToken) and through a completed Task (getInstanceId).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * New on each run; Firebase keeps the token across app restarts.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult(token));
    }
}
