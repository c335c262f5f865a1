// Stand-in for the Facebook SDK's AppEventsLogger (no Facebook host here): accepts events and sends
// nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Drops the event; the Facebook SDK would queue it for sending.
     */
    public void logEvent(String eventName) {
    }
}
