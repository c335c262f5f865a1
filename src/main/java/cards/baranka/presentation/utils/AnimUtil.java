/*
 * A static helper that configures and starts a ValueAnimator in one call.
 */
package cards.baranka.presentation.utils;

import android.animation.ValueAnimator;

public class AnimUtil {
    /**
     * Sets the duration, adds the listener when there is one, and starts the animator.
     */
    public static void animate(ValueAnimator animator, long duration, ValueAnimator.AnimatorUpdateListener listener) {
        animator.setDuration(duration);
        if (listener != null)
            animator.addUpdateListener(listener);
        animator.start();
    }
}
