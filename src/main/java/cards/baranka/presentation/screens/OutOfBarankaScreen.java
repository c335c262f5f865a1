/*
 * Screen whose only control is a close button. The button clears the stored phone number and
 * restarts the app at AuthorizeActivity in a fresh task. The layout is inflated in onCreateView
 * and the button is wired in onViewCreated. hide delegates to onBackPressed, and show does
 * nothing.
 */
package cards.baranka.presentation.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cards.baranka.R;
import cards.baranka.data.local.UserInfo;
import cards.baranka.presentation.activities.AuthorizeActivity;

public class OutOfBarankaScreen extends Screen {
    protected FrameLayout screen;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.out_of_baranka, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //init UI
        screen = view.findViewById(R.id.screen_out_of_baranka);

        ImageButton button_close = view.findViewById(R.id.out_of_baranka_button_close);
        button_close.setOnClickListener((View v) -> {
            // Cleared before the activity check, so the phone is reset even when the fragment is
            // detached and no navigation follows.
            UserInfo.INSTANCE.setPhone(null);

            FragmentActivity a = getActivity();
            if (a == null)
                return;
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden with the window token of this screen's root view, and only
            // when the input service is available.
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Intent intent = new Intent(getContext(), AuthorizeActivity.class);
            // NEW_TASK with CLEAR_TASK ends the current task and starts AuthorizeActivity as the
            // root of a new one, so back does not return here; NO_ANIMATION skips the transition.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.startActivity(intent);
        });
    }

    @Override
    public void show() {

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
