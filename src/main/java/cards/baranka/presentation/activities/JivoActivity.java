/*
 * Hosts a Jivo chat widget in a WebView with the "ru" locale, behind the nav bar and with no
 * current app page. If the cached client info has Jivo settings, the SDK is prepared with the site
 * and widget ids, the client's name and the stored phone. Otherwise the chat stays unprepared. The
 * activity is its own JivoDelegate and reacts to SDK events in onEvent.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.local.UserInfo;

import com.jivosite.sdk.JivoDelegate;
import com.jivosite.sdk.JivoSdk;

import org.jetbrains.annotations.NotNull;

public class JivoActivity extends GenericActivityNavBar implements JivoDelegate {

    JivoSdk jivoSdk;

    @NotNull
    @Override
    public AppPage getCurrentAppPage() {
        return AppPage.NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jivo);
        setNavbarColor( Color.WHITE );

        WebView webView = findViewById(R.id.web_view);
        jivoSdk = new JivoSdk(webView,  "ru");
        jivoSdk.delegate = this;

        ApiResponseClientInfo.ClientInfo clientInfo = UserInfo.INSTANCE.getClientInfo();
        // Both the client info and its jivoSite block must be present. Without them prepare is
        // skipped.
        if ( clientInfo != null && clientInfo.jivoSite != null) {
            jivoSdk.prepare(
                    clientInfo.jivoSite.siteId,
                    clientInfo.jivoSite.widgetId,
                    clientInfo.lastName + " " + clientInfo.firstName,
                    UserInfo.INSTANCE.getPhone()
            );
        }

        ImageButton buttonBack = findViewById(ya.taksi.rabota.R.id.button_back);
    }

    @Override
    public void onEvent(String name, String data) {
        // For a url.click event, the data string is parsed as a URI and opened with ACTION_VIEW.
        if (name.equals("url.click")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        }
        if (name.equals("chat.ready")) {
            // Once the chat reports it is ready, a fixed JSON object is passed to the SDK's
            // setContactInfo API method.
            jivoSdk.callApiMethod("setContactInfo", "{\"client_name\": \"User\", \"email\": \"123@123.com\", \"phone\": \"1234\",\"description\": \"description\"}");
        }
        // Every event name is logged, not only chat.ready.
        Log.d("JivoChatReady", name);
    }
}
