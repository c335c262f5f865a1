// Stand-in for the Jivo chat SDK (not served; no Jivo host here): accepts the set-up and API calls,
// loads no widget into the WebView, so the delegate hears of no events.
package com.jivosite.sdk;

import android.webkit.WebView;

public class JivoSdk {
    public JivoDelegate delegate;

    public JivoSdk(WebView webView, String language) {
    }

    public void prepare(String siteId, String widgetId, String userName, String userPhone) {
    }

    public void callApiMethod(String methodName, String data) {
    }
}
