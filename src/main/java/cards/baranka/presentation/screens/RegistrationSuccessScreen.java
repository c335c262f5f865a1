/*
 * Popup that confirms a registration, built from views already in the host activity rather than an
 * inflated layout. The constructor looks up the views through the context and wires the close
 * button to hide. The show overload with arguments fills the title, message and an optional link
 * button, stores a callback and makes the popup visible. hide runs that callback after hiding the
 * popup.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;

public class RegistrationSuccessScreen extends Screen {
    protected FrameLayout screen;
    protected TextView textTitle;
    protected TextView textMessage;
    protected Button buttonUrl;
    protected ImageButton buttonClose;

    private Context context;
    private FragmentActivity fa;
    private ICallback callback;

    public RegistrationSuccessScreen(Context context) {
        this.context = context;
        // Throws ClassCastException unless the context is a FragmentActivity.
        fa = (FragmentActivity)(context);

        // init UI
        screen = fa.findViewById(R.id.screen_registration_success);
        textTitle = fa.findViewById(R.id.screen_registration_success_title);
        textMessage = fa.findViewById(R.id.screen_registration_success_text);
        buttonUrl = fa.findViewById(R.id.screen_registration_success_url);
        buttonClose = fa.findViewById(R.id.registration_success_button_close);

        buttonClose.setOnClickListener(v->hide());
    }

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
    }

    public void show(String title, String message, String url, String buttonUrlTitle, ICallback callback) {
        this.callback = callback;
        textTitle.setText(title);
        textMessage.setText(message);
        buttonUrl.setText(buttonUrlTitle);

        // An empty url hides the link button, although its text is still set above.
        if (url.length() == 0)
            buttonUrl.setVisibility(View.GONE);
        else {
            buttonUrl.setVisibility(View.VISIBLE);
            // A non-empty url opens on each button tap.
            buttonUrl.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fa.startActivity(intent);
            });
        }

        show();
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
        // Whatever callback the last show overload stored runs on every hide, including a
        // close-button tap; the plain show() leaves the stored callback unchanged.
        if (callback != null)
            callback.Callback();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    /**
     * Implemented by callers that need to react when the popup is closed.
     */
    public interface ICallback {
        void Callback();
    }
}
