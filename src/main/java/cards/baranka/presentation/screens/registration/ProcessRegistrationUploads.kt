/*
 * Sends the registration form together with its attached files. processActivityResult turns the
 * stored URIs into deferred files. A coroutine in the screen's scope waits for all of them and
 * then passes the phone, the JSON built from the form fields and the files to
 * TaxiApi.processBRegistration. Success goes to onRegistrationSuccessNew, while an error or
 * failure shows its message and hides the loading indicator.
 */
package cards.baranka.presentation.screens.registration

import android.view.View

import cards.baranka.data.callbacks.ICallbackRegistrationGetAutoReg
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.server.TaxiApi

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One upload's result: the file processActivityResult made, sent with the registration. */
typealias UploadResult = File

fun RegistrationScreen.processRegistrationUploads() {
    val contentResolver = hostActivity.contentResolver
    val deferredUploads =
        registrationViewModel.processActivityResult(
            registrationViewModel.state.uris.toList(),
            contentResolver,
        )
    // This list is filled on the IO dispatcher and read only after withContext returns, so the
    // request gets every file in the order they were awaited.
    val results = mutableListOf<UploadResult>()
    scope.launch {
        // Wait for every upload before sending the registration
        withContext(Dispatchers.IO) {
            // Each await suspends until that upload is done. If one throws, the loop stops and the
            // registration is never sent.
            deferredUploads.forEach {
                results.add(
                    it.await()
                )

            }
        }

        TaxiApi.processBRegistration(textPhone.text.toString(), RegistrationScreen.createFieldsJson(fields, selectionFields, checkBoxFields, registrationFields), results,
            object : ICallbackRegistrationGetAutoReg {

                override fun error(throwable: Throwable) {
                    textErrorValidation.visibility = View.VISIBLE
                    textErrorValidation.text = throwable.localizedMessage
                    hideLoading()
                }

                override fun Success(response: ApiResponseRegistrationGetAutoReg.Response?) {
                    onRegistrationSuccessNew(response)
                }

                override fun fail(error: String) {
                    textErrorValidation.visibility = View.VISIBLE
                    textErrorValidation.text = error
                    hideLoading()
                }

            },

            )

    }
}
