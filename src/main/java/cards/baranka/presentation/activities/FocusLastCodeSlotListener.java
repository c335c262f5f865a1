/*
 * Animator listener that, when an animation ends, calls owner.focusLastCodeSlot() at once and
 * again 100 ms later through the owner's handler.
 */
package cards.baranka.presentation.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FocusLastCodeSlotListener extends AnimatorListenerAdapter {
    private final AuthorizeActivity owner;

    FocusLastCodeSlotListener(AuthorizeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.focusLastCodeSlot();
        owner.handler.postDelayed(() -> owner.focusLastCodeSlot(), 100);
    }
}
