/*
 * Runs from the posted message and logs the screen out.
 */
package cards.baranka.presentation.screens.registration

class RegistrationSuccessRunnable(private val parent: RegistrationSuccessCallback): Runnable {
    override fun run() {
        parent.screen.logout()
    }

}
