/*
 * Shows an error message and closes itself through back navigation. Callers first call show(text,
 * callback) or show(callback), which only store the text and callback, and then push the screen;
 * the stored text reaches the view only when the view is created. Closing runs the stored callback
 * and then goes back.
 */
package cards.baranka.presentation.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cards.baranka.R;

public class MoneyErrorScreen extends Screen {

    protected FrameLayout screen;
    protected TextView textMessage;
    protected ImageButton buttonClose;

    /**
     * Run once on each close; may be null.
     */
    private ICallback callback;
    /**
     * Copied into the view only in onViewCreated, so a later change does not show until the view
     * is created again.
     */
    private String text;

    public interface ICallback{
        public void Callback();
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility()==View.VISIBLE;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.money_error,viewGroup,false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        screen = v.findViewById(R.id.screen_money_error);
        textMessage = v.findViewById(R.id.money_error_text);
        buttonClose = v.findViewById(R.id.money_error_button_close);
        buttonClose.setOnClickListener((view) -> hide());
        if (text != null) textMessage.setText(text);
    }

    public void show(String text, ICallback callback) {
        this.text = text;
        this.callback = callback;
    }

    /**
     * Same as show(text, callback) but with a fixed default message.
     */
    public void show(ICallback callback) {
        this.callback = callback;
        this.text = "Что-то пошло не так…\nпопробуйте снова чуть позже.";
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {
        // The caller's follow-up runs first. Hiding removes the screen through back navigation,
        // not by changing its visibility.
        if (callback != null) callback.Callback();
        this.onBackPressed();
    }
}
