// Stand-in for the Intercom SDK's IntercomPushClient (no Intercom host here): a push is Intercom's
// only when its data holds Intercom's marker key, so the app's own pushes are never taken; Intercom
// pushes and tokens are accepted and dropped.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public final class IntercomPushClient {
    static final String MARKER_KEY = "intercom_push";

    public boolean isIntercomPush(Map<String, String> data) {
        return data.containsKey(MARKER_KEY);
    }

    public void handlePush(Application application, Map<String, String> data) {
    }

    public void sendTokenToIntercom(Application application, String token) {
    }
}
