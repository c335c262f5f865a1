/*
 * Full-screen WebView page that WelcomeContactsUrlCallback opens once a contacts URL has been
 * fetched. Tapped links are passed to other apps, and the on-screen back button acts like system
 * back. Subclasses can show a different page by overriding getPageUrl.
 */
package cards.baranka.presentation.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import cards.baranka.R;
import cards.baranka.data.GlobalData;

/**
 * Shows the page at GlobalData.CONTACTS_URL (getPageUrl) and closes itself when no URL is set.
 */
public class WelcomeContactsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_contacts);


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
                // Returning true keeps every tapped link out of this WebView, so only the page
                // given to loadUrl renders here.
                return true;
            }
        });

        // This id comes from the ya.taksi.rabota R class, not from cards.baranka.R.
        ImageButton buttonBack = findViewById(ya.taksi.rabota.R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getPageUrl is read again inside the post, so the URL loaded is whatever value it holds
        // when the post runs.
        if ( getPageUrl() != null ) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl( getPageUrl() );
                }
            });

        } else {
            // With no URL, the default back action closes the screen before anything is shown.
            onBackPressed();
        }

    }

    /**
     * Returns the shared CONTACTS_URL, which WelcomeContactsUrlCallback sets just before starting
     * this activity.
     */
    protected String getPageUrl() {
        return GlobalData.CONTACTS_URL;
    }
}
