// Stand-in for the AppsFlyer SDK (not served; no analytics host here): accepts set-up and events,
// and sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * The listener is never called here, unlike the real SDK, which reports conversion data to it.
     */
    public void init(String devKey, Object conversionListener, Context context) {
    }

    public void startTracking(Application application) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
