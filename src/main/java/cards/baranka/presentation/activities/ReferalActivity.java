/*
 * Web page screen under GenericActivityNavBar that reports itself as START_WORK and loads one
 * caller-supplied URL.
 */
package cards.baranka.presentation.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cards.baranka.R;
import cards.baranka.data.local.AppPage;

import org.jetbrains.annotations.NotNull;

/**
 * In-app page for the start-work and internal banner links: loads the URL its caller passes as the
 * "LOADING_URL" extra. Without the extra the page stays blank.
 */
public class ReferalActivity extends GenericActivityNavBar {

    @NotNull
    @Override
    public AppPage getCurrentAppPage() {
        return AppPage.START_WORK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the contacts layout for its web_view.
        setContentView(R.layout.activity_contacts);
        setNavbarColor( Color.WHITE );

        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link taps and redirects inside this WebView instead of
        // handing them to a browser app.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("LOADING_URL");
        if ( url != null ) {
            webView.loadUrl( url );
        }
    }
}
