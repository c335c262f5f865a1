package cards.baranka.presentation.activities;

import cards.baranka.data.GlobalData;

/**
 * The offer page opened from the registration offer dialog: the page at GlobalData.OFFER_URL, in
 * the same WebView screen as the welcome contacts.
 */
public class OfertaActivity extends WelcomeContactsActivity {
    @Override
    protected String getPageUrl() {
        return GlobalData.OFFER_URL;
    }
}
