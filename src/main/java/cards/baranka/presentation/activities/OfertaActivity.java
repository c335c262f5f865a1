/*
 * Reuses WelcomeContactsActivity's screen; only the header text and getPageUrl differ.
 */
package cards.baranka.presentation.activities;

import android.os.Bundle;
import android.widget.TextView;

import cards.baranka.R;
import cards.baranka.data.GlobalData;

/**
 * The offer page opened from the registration offer dialog: the page at GlobalData.OFFER_URL, in
 * the same WebView screen as the welcome contacts, headed «Оферта».
 */
public class OfertaActivity extends WelcomeContactsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This class sets no layout, so the header lookup must follow super.onCreate.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.header_title)).setText("Оферта");
    }

    @Override
    protected String getPageUrl() {
        return GlobalData.OFFER_URL;
    }
}
