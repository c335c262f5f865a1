/*
 * First interactive screen. It prepares the API and device id, then either forwards straight to
 * MainActivity when launched with extras or wires up the enter, register and info buttons. Enter
 * opens AuthorizeActivity. Register shows an offer dialog when GlobalData.OFFER_URL is set and
 * otherwise shows the RegistrationScreen. Info fetches the contacts URL through
 * WelcomeContactsUrlCallback. A returning user or a news launch is moved on to AuthorizeActivity
 * automatically. The offer URL is fetched in the background and only stored, so a click before the
 * reply arrives sees the earlier value.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.bus.ActivityResultEvent;
import cards.baranka.data.callbacks.ICallbackRegistrationOffer;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.framework.analytics.AnalyticsKt;
import cards.baranka.presentation.screens.registration.RegistrationScreen;
import cards.baranka.presentation.utils.AppState;

import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;

public class WelcomeActivity extends AppCompatActivity {
    private static final String tag = "WELCOME";

    private RegistrationScreen registrationScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Must run before the TaxiApi calls below: getCustomerContacts and getRegistrationOffer.
        TaxiApi.Initialize();
        // ANDROID_ID is stored as the device id in UserInfo.
        UserInfo.INSTANCE.setDeviceId( Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) );

        // The FCM token is only logged here. A failed request is logged and otherwise ignored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FCM token", "getInstanceId failed", task.getException());
                return;
            }
            String token = task.getResult().getToken();
            Log.d("FCM token", token);
        });

        Bundle b = getIntent().getExtras();
        Log.d(tag, "bundle == null - " + (b == null));
        // Any extras send the user straight to MainActivity and stop setup here, so no buttons or
        // registrationScreen are created. A news push comes as OPEN_NEWS or, from BarankaFMS, as
        // EXTRA_START_NEWS.
        if (b != null) {
            // OPEN_NEWS = "1" or EXTRA_START_NEWS = true sets the flag. Any other extras clear it,
            // because this assigns the flag rather than adding to it.
            GlobalData.START_NEWS_FROM_NOTIFICATION =
                    b.getString("OPEN_NEWS", "0").compareTo("1") == 0 || b.getBoolean("EXTRA_START_NEWS");

            GlobalData.changeAppState = AppState.Start;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(0 |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            return;
        }

        Button buttonEnter = findViewById(R.id.button_enter);

        // Reached only when there are no extras, so getBooleanExtra returns false and the flag
        // keeps the value it already had, for example from SplashActivity.
        if (!GlobalData.START_NEWS_FROM_NOTIFICATION) {
            GlobalData.START_NEWS_FROM_NOTIFICATION =
                    this.getIntent().getBooleanExtra("EXTRA_START_NEWS", false);
        }

        if (GlobalData.START_NEWS_FROM_NOTIFICATION) {
            // Posted so the start runs after onCreate returns. EXTRA_START_NEWS is carried on to
            // AuthorizeActivity.
            new Handler().post(() -> {
                Intent intent = new Intent(this, AuthorizeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("EXTRA_START_NEWS", true);
                this.startActivity(intent);
            });
        }

        // Created hidden. It is shown only from the register button or from the offer dialog's
        // accept button.
        registrationScreen = new RegistrationScreen(this);
        registrationScreen.hide();

        buttonEnter.setOnClickListener(v ->
                new Handler().post(() -> {
                    AnalyticsKt.reportAppEvent("EnterButton");
                    
                    Intent intent = new Intent(this, AuthorizeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    this.startActivity(intent);
                })
        );

        Button buttonConnect = findViewById(R.id.button_connect);
        buttonConnect.setOnClickListener(v -> {
            AnalyticsKt.reportAppEvent("RegistrationButton");

            // OFFER_URL is filled by the getRegistrationOffer callback further down. While it is
            // null, registration opens without the offer dialog.
            if ( GlobalData.OFFER_URL != null ) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Оферта");
                alertDialog.setMessage("Для регистрации вы должны принять условия оферты");
                // Accepting shows the registration screen. The neutral button opens OfertaActivity
                // without showing registration.
                alertDialog.setPositiveButton("ПРИНЯТЬ ОФЕРТУ", (dialog, which) -> {
                    registrationScreen.show();
                    dialog.cancel();
                });
                alertDialog.setNeutralButton("ПРОЧИТАТЬ ОФЕРТУ", (dialog, which) ->
                        new Handler().post(() -> {
                            Intent intent = new Intent( this, OfertaActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            WelcomeActivity.this.startActivity(intent);
                        })
                );
                alertDialog.create().show();
            } else {
                registrationScreen.show();
            }
        });

        Button buttonInfo = findViewById(R.id.button_info);
        buttonInfo.setOnClickListener(v -> {
            // On success the callback stores the URL and opens WelcomeContactsActivity. On failure
            // it only clears the stored URL, so the click shows nothing.
            TaxiApi.getCustomerContacts( new WelcomeContactsUrlCallback(this, this) );
        });

        String phone = UserInfo.INSTANCE.getPhone();
        String pin = UserInfo.INSTANCE.getPin();
        // A saved phone plus pin means a returning user, who is sent straight to authorization
        // (from a news notification, by the start posted above). This activity stays underneath.
        if (phone != null && pin != null && !GlobalData.START_NEWS_FROM_NOTIFICATION) {
            Intent intent = new Intent(this, AuthorizeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
        }

        // A failed reply, an error, or an exception thrown while starting the request all leave
        // OFFER_URL null, so the register button skips the dialog.
        try {

            TaxiApi.getRegistrationOffer(new ICallbackRegistrationOffer() {
                @Override
                public void Success(String offerUrl) {
                    GlobalData.OFFER_URL = offerUrl;
                }
                @Override
                public void fail(String response) {
                    GlobalData.OFFER_URL = null;
                }
                @Override
                public void error(Throwable t) {
                    GlobalData.OFFER_URL = null;
                }
            });

        } catch (Exception ignore) {
            GlobalData.OFFER_URL = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are republished as ActivityResultEvent on the default EventBus, so subscribers
        // outside this activity receive them.
        EventBus.getDefault().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible registration screen. The normal back action runs only when
        // that screen is already hidden.
        if (registrationScreen.isCurrentScreenVisible()) {
            registrationScreen.hide();
        } else {
            super.onBackPressed();
        }
    }

}
