/*
 * Shows the tutorial layout and, on its OK button, replaces itself with MainActivity.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cards.baranka.R;

/**
 * The map tutorial, shown after login to a client who has not seen it yet
 * (UserInfo.showMapTutorial); its button goes on to MainActivity.
 */
public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.button_tutorial_ok).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            // finish drops the tutorial from the back stack, so Back from MainActivity does not
            // reopen it.
            finish();
        });
    }
}
