/*
 * Entry screen that initializes the Facebook SDK, records whether it was launched to open news,
 * and starts fetching the install referrer. It then hands off to WelcomeActivity and finishes at
 * once. The referrer is read asynchronously by the Play install referrer client. On a successful
 * read it is saved in the "jumper" shared preferences under REFERRER, and a referrer whose first
 * underscore-separated part is "utm" is saved as an empty string. Because finish() runs in
 * onCreate, the listener may fire after the activity has finished. It uses only referrerClient and
 * prefs, and both are set before the connection starts.
 */
package cards.baranka.presentation.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cards.baranka.R;
import cards.baranka.data.GlobalData;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.facebook.FacebookSdk;

public class SplashActivity extends AppCompatActivity {

    private static final String tag = "SPLASH_ACTIVITY";
    private InstallReferrerClient referrerClient;
    private SharedPreferences prefs;

    /**
     * REFERRER is the key the referrer is written under in the "jumper" preferences.
     */
    public static final String REFERRER = "referrer";
    public static final String REFERRER_TEST = "referrerTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_splash);
        Log.d("myLog", " activity_splash " );

        // Assigned before startConnection because the listener writes to it.
        prefs =
                getSharedPreferences("jumper", Context.MODE_PRIVATE);

        Bundle b = getIntent().getExtras();
        Log.d(tag, "bundle == null - " + (b == null));
        if (b != null) {
            // Only an OPEN_NEWS extra equal to "1" sets the flag, and a missing key defaults to
            // "0". Without extras the flag keeps whatever value it already had.
            GlobalData.START_NEWS_FROM_NOTIFICATION =
                    b.getString("OPEN_NEWS", "0").compareTo("1") == 0;
        }

        // The result arrives later in installReferrerStateListener. Nothing here waits for it
        // before moving on.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(installReferrerStateListener);

        Intent intent = new Intent(this, WelcomeActivity.class);
        // With finish() below, the splash screen does not stay in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private InstallReferrerStateListener installReferrerStateListener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    // Connection established.
                    try {
                        String ref = referrerClient.getInstallReferrer().getInstallReferrer();
                        if (ref != null) {
                            // Referrers starting with "utm" are stored as empty
                            String[] str = ref.split("_");
                            if (str != null && str.length > 0) {
                                if (str[0].equals("utm")) {
                                    ref = "";
                                }
                            }
                            Log.d("myLog", "response.getInstallReferrer() " + ref);

                            // End connection
                            referrerClient.endConnection();

                            // The connection is ended only after a referrer was read. apply()
                            // writes the preference in the background.
                            prefs.edit().putString(REFERRER, ref).apply();

                        } else {
                            Log.d("myLog", " response.getInstallReferrer() == null ");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                // These responses leave any stored referrer as it was and start no retry.
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    // API not available on the current Play Store app.
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // Connection couldn't be established.
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                    break;
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            Log.d("myLog", "onInstallReferrerServiceDisconnected");
            // Reconnects with the same listener, so a later successful setup repeats the read and
            // the save.
            referrerClient.startConnection(installReferrerStateListener);
        }
    };

}
