/*
 * Puts focus on the last PIN slot when the animation ends.
 */
package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class CreatePinCodeAnimatorListener(private val screen: RegistrationScreen): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        screen.createPinfocusLastCodeSlot()
        // The same focus call runs again 100 ms later through the screen's handler.
        screen.handler.postDelayed({ screen.createPinfocusLastCodeSlot() }, 100L)
    }
}
