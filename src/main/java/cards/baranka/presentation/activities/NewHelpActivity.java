/*
 * A trampoline with no layout of its own: onCreate starts MainActivity and finishes at once.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened after login when the launch came from a news notification: hands over to MainActivity,
 * which opens the news while GlobalData.START_NEWS_FROM_NOTIFICATION is set.
 */
public class NewHelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // finish drops this blank screen, so Back from MainActivity does not land on it.
        finish();
    }
}
