/*
 * Shows an about page inside a fragment: onCreateView inflates the about layout, and onViewCreated
 * looks up its views, wires the menu button to open the navigation drawer and adds a scroll
 * listener that swaps the menu icon. show() fills the text from an HTML string resource, so it
 * relies on onViewCreated having already set aboutText. hide() hands off to onBackPressed, and
 * visibility is read from the root layout.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;
import cards.baranka.presentation.activities.MainActivity;

public class AboutScreen extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonMenu;
    protected ScrollView scrollView;
    protected TextView aboutText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonMenu = view.findViewById(R.id.button_about_menu);
        // The lambdas below use this alias, and because its name matches the layout field, that
        // field must be written as this.screen.
        AboutScreen screen = this;
        buttonMenu.setOnClickListener(v -> {
            // The check skips the click when the fragment is detached (getActivity returns null)
            // or hosted by another activity.
            if(screen.getActivity() instanceof MainActivity)
                ((MainActivity) screen.getActivity()).openNavDrawer();
        });

        this.screen = view.findViewById(R.id.about_screen);
        aboutText = view.findViewById(R.id.text_about);
        scrollView = view.findViewById(R.id.scroll_about);

        // Switch the menu icon once the content has scrolled past the header
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The 270 dp threshold goes through dpToPx before being compared with getScrollY,
            // which is in pixels.
            if (screen.scrollView.getScrollY() > screen.dpToPx(270.0F)) {
                screen.buttonMenu.setImageResource(R.drawable.ic_menu_gray);
            } else {
                // This runs on every scroll change, so the default icon is set again each time the
                // offset is at or below the threshold.
                screen.buttonMenu.setImageResource(R.mipmap.ic_menu);
            }
        });
    }

    @Override
    public void show() {
        // Html.fromHtml turns the tags in the resource into styled text.
        aboutText.setText(Html.fromHtml(getContext().getString(R.string.about)));
    }

    @Override
    public void hide() {
        onBackPressed();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
