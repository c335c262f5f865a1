/*
 * Edits a commentary string: show(String) fills the edit field, focuses it and asks for the soft
 * keyboard. Closing through the back button or the Enter/Done key goes through hide(), which hides
 * the keyboard, passes the current text to the SetCommentaryCallback and then calls onBackPressed.
 * The callback must be set with setCommentaryCallback before hide() runs.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.presentation.custom_views.ActionEditText;

public class CommentaryScreen extends Screen {
    protected ActionEditText text;
    protected ImageView buttonClose;
    protected RelativeLayout screen;
    /**
     * Receives the field's text each time the screen is hidden.
     */
    protected SetCommentaryCallback cb;

    public void setCommentaryCallback(SetCommentaryCallback cb){
        this.cb = cb;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commentary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.screen = view.findViewById(R.id.commentary_screen);
        buttonClose = view.findViewById(R.id.button_commentary_back);
        text = view.findViewById(R.id.text_commentary_edit);
        CommentaryScreen screen = this;
        buttonClose.setOnClickListener(v -> screen.hide());

        text.setOnEditorActionListener((v, actionId, keyEvent) -> {
            // keyEvent is null when the call comes from an IME action, so both hardware Enter and
            // the Done action close the screen.
            if((keyEvent != null &&
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE){
                screen.hide();
            }
            // Returning false leaves the default editor action handling in place.
            return false;
        });
    }

    @Override
    public void show() {

    }

    public void show(String commentary) {
        text.setText(commentary);
        // Focus is requested first so that the soft keyboard request targets this field.
        text.requestFocusFromTouch();
        FragmentActivity activity = getActivity();
        // The activity is null when the fragment is not attached, and then no keyboard is
        // requested.
        if(activity != null) {
            InputMethodManager manager
                    = (InputMethodManager) activity
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(
                    text,
                    InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hide() {
        // The keyboard is hidden and the text delivered before the screen is left.
        hideKeyboard();
        updateCommentary();
        onBackPressed();
    }

    private void updateCommentary() {
        // text is null until onViewCreated runs, and then nothing is delivered.
        if(text != null) {
            Editable e = text.getText();
            if(e != null) {
                cb.SetCommentary(e.toString());
            }
        }
    }

    @Override
    public boolean isCurrentScreenVisible() {
        return screen.getVisibility() == View.VISIBLE;
    }

    public interface SetCommentaryCallback {
        void SetCommentary(String commentary);
    }
}
