/*
 * Shows the contacts page in a WebView under the app's navigation bar. The URL comes from the app
 * pages cached in UserInfo: a page whose type equals AppPage.CONTACTS's type supplies it. Links
 * tapped inside the page are handed to the system as ACTION_VIEW intents instead of loading in
 * place.
 */
package cards.baranka.presentation.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cards.baranka.R;
import cards.baranka.data.dataModels.ApiResponseGetAppPages;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.local.UserInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContactsActivity extends GenericActivityNavBar {

    @NotNull
    @Override
    public AppPage getCurrentAppPage() {
        return AppPage.CONTACTS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setNavbarColor( Color.WHITE );

        final WebView myWebView = (WebView) findViewById(R.id.web_view);
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app handles the link's scheme (e.g. tel: without a dialer): it is ignored.
                }
                // Returning true stops the WebView from loading the link itself, whether or not
                // another app took it.
                return true;
            }
        });

        List<ApiResponseGetAppPages.Page> pages = UserInfo.INSTANCE.getAppPages().getPages();
        // A null page list, or one with no matching page that has data, leaves the WebView blank.
        if ( pages != null ) {
            int len = pages.size();
            for (int i=0; i < len; i++) {
                ApiResponseGetAppPages.Page appPage = pages.get(i);
                // Every matching page posts its own load, so if several match, the last one posted
                // is the one left showing.
                if ( appPage.getType() != null && appPage.getType().equals( getCurrentAppPage().getType() ) ) {

                    ApiResponseGetAppPages.Data data = appPage.getData();
                    if ( data != null ) {
                        String urlContact = data.getUrl();
                        // Handler() binds to the main thread's looper here, so the load runs after
                        // onCreate returns.
                        new Handler().post(() ->
                            myWebView.loadUrl( urlContact )
                        );
                    }
                }
            }
        }
    }
}
