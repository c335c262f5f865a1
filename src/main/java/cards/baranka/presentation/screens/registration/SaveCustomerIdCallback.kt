/*
 * Receives the outcome of a base request and ignores both errors and failures.
 */
package cards.baranka.presentation.screens.registration

import cards.baranka.data.callbacks.ICallbackBase

class SaveCustomerIdCallback: ICallbackBase {
    override fun error(throwable: Throwable) {
    }

    override fun fail(error: String) {
    }
}
