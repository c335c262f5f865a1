// Stand-in for Firebase's FirebaseMessagingService (no push host here): a Service whose
// onMessageReceived / onNewToken the push host would call; a test delivers a push the same way.
// handleMessage is the host's own part for an app in the background: a push with a notification
// is shown by the host in its own channel, and a tap opens the app's launcher activity with the
// push's data as extras; a push without one goes to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class FirebaseMessagingService extends Service {
    static final String CHANNEL_ID = "fcm_fallback_notification_channel";
    private static int nextId;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * In Firebase a push reaches the service through an Intent, and while the app is in the
     * foreground even a push with a notification goes to onMessageReceived; this method always
     * shows that notification.
     */
    public final void handleMessage(RemoteMessage message) {
        RemoteMessage.Notification shown = message.getNotification();
        if (shown == null) {
            onMessageReceived(message);
            return;
        }
        Intent tap = getPackageManager().getLaunchIntentForPackage(getPackageName());
        tap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> e : message.getData().entrySet()) tap.putExtra(e.getKey(), e.getValue());
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
        int id = ++nextId;
        manager.notify(id, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(shown.getTitle())
                .setContentText(shown.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
