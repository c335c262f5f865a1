/*
 * Posts RegistrationSuccessNewRunnable through a Handler on the calling thread's Looper, so logout
 * runs after the current callback returns.
 */
package cards.baranka.presentation.screens.registration

import android.os.Handler

import cards.baranka.presentation.screens.RegistrationSuccessScreen

class RegistrationSuccessNewCallback(val screen: RegistrationScreen):
    RegistrationSuccessScreen.ICallback {
    override fun Callback() {
        Handler().post(RegistrationSuccessNewRunnable(this))
    }
}
