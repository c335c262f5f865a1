/*
 * When the success screen calls back, this posts RegistrationSuccessRunnable to the calling
 * thread's Looper, and that runnable logs the screen out.
 */
package cards.baranka.presentation.screens.registration

import android.os.Handler

import cards.baranka.presentation.screens.RegistrationSuccessScreen

class RegistrationSuccessCallback(val screen: RegistrationScreen):
    RegistrationSuccessScreen.ICallback {
    override fun Callback() {
        Handler().post(RegistrationSuccessRunnable(this))

    }
}
