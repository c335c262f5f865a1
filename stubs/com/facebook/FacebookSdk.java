// Stand-in for the Facebook SDK core (the served one needs the old support library; no Facebook
// host here): accepts set-up and does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Does nothing here, unlike the Facebook SDK, which sets itself up on this call.
     */
    public static void sdkInitialize(Context applicationContext) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }
}
