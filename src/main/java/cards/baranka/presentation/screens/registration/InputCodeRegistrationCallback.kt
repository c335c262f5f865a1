/*
 * Accepts every registration reply, success or failure, and ignores it, so handing it to a request
 * discards the outcome.
 */
package cards.baranka.presentation.screens.registration

import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth

class InputCodeRegistrationCallback: ICallbackUserRegisterWithAuth {
    override fun error(throwable: Throwable) {

    }

    override fun error(error: String?, errorType: String?) {

    }

    override fun Success(needSmsVerification: Boolean) {

    }

    override fun fail(error: String) {

    }

}
