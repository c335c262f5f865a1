/*
 * Screen that only toggles the visibility of its root layout; a back press hides it and returns
 * true to report the press as handled.
 */
package cards.baranka.presentation.screens;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class RequestsScreen extends Screen {
    protected RelativeLayout screen;
    protected ImageButton buttonMenu;

    @Override
    public void show() {
        screen.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        screen.setVisibility(View.GONE);
    }

    public boolean backPressed() {
        hide();
        return true;
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }
}
