/*
 * Shows the SMS code entry on the registration screen. It makes the view visible, sets the hint
 * text and colour, and fades the view in over 250 ms. When the animation ends, it focuses the last
 * code slot, and does so again 100 ms later. It also re-enables the controls, clears all four
 * slots after a delay, and refreshes the resend button.
 */
package cards.baranka.presentation.screens.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

import androidx.core.content.ContextCompat

import cards.baranka.R
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.utils.AnimUtil

internal class ShowInputCodeRunnable(private val screen: RegistrationScreen): Runnable {
    override fun run() {
        screen.inputCodeScreen!!.visibility = View.VISIBLE
        screen.inputCodeHint!!.text = "Введите код из смс"
        screen.inputCodeHint!!.setTextColor(ContextCompat.getColor(screen.activityContext, R.color.colorCodeHint))
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                screen.focusLastCodeSlot()
                screen.handler.postDelayed({ screen.focusLastCodeSlot() }, 100L)
            }
        })
        AnimUtil.animate(anim, 250, screen.inputCodeScreenAlphaAnim)
        AuthorizeActivity.recSetEnabled(screen.inputCodeScreen!!, true)
        screen.handler.postDelayed({
            // Posted 100 ms later on the handler, this empties the four slots from index 3 down to
            // 0.
            screen.editTextsCode[3]!!.setText("")
            screen.editTextsCode[2]!!.setText("")
            screen.editTextsCode[1]!!.setText("")
            screen.editTextsCode[0]!!.setText("")
        }, 100)
        screen.refreshResendCodeButton()
    }
}
