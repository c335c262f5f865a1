/*
 * Handles the server's reply to the automatic driver registration started by
 * ApplyRegistrationCallback, reaching the screen through that parent. On success it stores the
 * phone in UserInfo without plus signs and marks the user as coming from automatic registration.
 * It then either opens the SMS code screen or continues registration. Any failure shows its
 * message under the form and enables the apply button.
 */
package cards.baranka.presentation.screens.registration

import android.view.View

import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth
import cards.baranka.data.local.UserInfo
import cards.baranka.framework.analytics.reportAppEvent
import cards.baranka.framework.analytics.reportFbEvent

class ApplyRegistrationSuccessCallback(private val parent: ApplyRegistrationCallback):
    ICallbackUserRegisterWithAuth {
    /**
     * Either argument may be null: the message (empty when missing) is shown and the apply button
     * enabled again, and an error type is reported to analytics.
     */
    override fun error(error: String?, errorType: String?) {
        fail(error ?: "")
        errorType?.let {
            reportAppEvent(errorType)
            reportFbEvent("Contact")
        }
    }

    override fun Success(needSmsVerification: Boolean) {
        // replace removes every plus sign and keeps everything else, so "+7 900" is stored as "7
        // 900".
        UserInfo.phone = parent.screen.textPhone.text.toString().replace("+","")
        parent.screen.buttonApply.isEnabled = true
        UserInfo.fromAuthoregistration = true
        if (needSmsVerification) {
            parent.screen.showInputCodeScreen()
        } else {
            parent.screen.processRegistration()
        }


    }

    override fun fail(error: String) {
        parent.screen.textErrorValidation.text = error
        parent.screen.textErrorValidation.visibility = View.VISIBLE
        parent.screen.buttonApply.isEnabled = true
    }

    override fun error(throwable: Throwable) {
        parent.screen.buttonApply.isEnabled = true
        parent.screen.textErrorValidation.text = throwable.localizedMessage
        parent.screen.textErrorValidation.visibility = View.VISIBLE
    }

}
