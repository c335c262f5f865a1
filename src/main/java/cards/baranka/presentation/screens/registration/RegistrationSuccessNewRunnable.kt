/*
 * Logs out the registration screen held by its parent callback.
 */
package cards.baranka.presentation.screens.registration

class RegistrationSuccessNewRunnable(private val parent: RegistrationSuccessNewCallback): Runnable {
    override fun run() {
        parent.screen.logout()
    }
}
