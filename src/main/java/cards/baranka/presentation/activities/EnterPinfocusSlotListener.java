/*
 * Animator listener that, when an animation ends, calls owner.enterPinfocusLastCodeSlot() at once
 * and again 100 ms later through the owner's handler.
 */
package cards.baranka.presentation.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class EnterPinfocusSlotListener extends AnimatorListenerAdapter {
    private final AuthorizeActivity owner;

    EnterPinfocusSlotListener(AuthorizeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.enterPinfocusLastCodeSlot();
        owner.handler.postDelayed(() -> owner.enterPinfocusLastCodeSlot(), 100);
    }
}
