// Stand-in for Firebase's FirebaseMessagingService (no push host here): a Service whose
// onMessageReceived / onNewToken the push host would call; a test delivers a push the same way.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
