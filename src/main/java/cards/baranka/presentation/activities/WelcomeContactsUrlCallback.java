/*
 * Receives the contacts URL requested by WelcomeActivity's info button. On success it stores the
 * URL in GlobalData.CONTACTS_URL and opens WelcomeContactsActivity without animation. On fail or
 * error it only clears that URL.
 */
package cards.baranka.presentation.activities;

import android.content.Context;
import android.content.Intent;

import cards.baranka.data.GlobalData;
import cards.baranka.data.callbacks.ICallbackGetContactsUrl;

class WelcomeContactsUrlCallback implements ICallbackGetContactsUrl {
    private final WelcomeActivity owner;
    private final Context context;

    WelcomeContactsUrlCallback(WelcomeActivity owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void success(String url) {
        // Set before the start because WelcomeContactsActivity reads it in onCreate. A null url
        // still starts the activity, which then closes itself.
        GlobalData.CONTACTS_URL = url;

        Intent intent = new Intent(context, WelcomeContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity( intent );
    }

    @Override
    public void fail(String response) {
        GlobalData.CONTACTS_URL = null;
    }

    @Override
    public void error(Throwable t) {
        GlobalData.CONTACTS_URL = null;
    }
}
