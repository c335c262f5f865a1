/*
 * Handles the result of checking the registration form. On success it either registers the phone
 * and device through TaxiApi, with the reply going to ApplyRegistrationSuccessCallback, or goes
 * straight to processRegistration when driver auto registration is off. On failure or error it
 * shows the message and enables the apply button.
 */
package cards.baranka.presentation.screens.registration

import android.view.View

import cards.baranka.data.callbacks.ICallbackValidateRegistration
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi

class ApplyRegistrationCallback(val screen: RegistrationScreen):
    ICallbackValidateRegistration {
    override fun Success() {
        if (screen.driverAutoRegistration) {
            // Passing this lets the success callback reach the screen through its parent's screen
            // field.
            TaxiApi.userRegister(screen.textPhone.text.toString(), UserInfo.deviceId, ApplyRegistrationSuccessCallback(this),0)

        } else {
            screen.processRegistration()
        }

    }

    override fun fail(error: String) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = error
        screen.buttonApply.isEnabled = true
    }

    override fun error(throwable: Throwable) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = throwable.localizedMessage
        screen.buttonApply.isEnabled = true
    }
}
