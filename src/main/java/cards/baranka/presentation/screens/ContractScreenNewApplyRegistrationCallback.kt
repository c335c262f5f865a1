/*
 * After registration data passes validation, the selected attachment URIs are turned into files
 * and the contract string is submitted. The app then opens the main screen or shows an error.
 * Success processes the URIs through the screen's registration view model and awaits each result
 * on the IO dispatcher. Whether that file list is empty decides which TaxiApi.processContractNew
 * overload runs. Every failure path writes its message into the screen's error text and makes it
 * visible.
 */
package cards.baranka.presentation.screens

import android.content.Intent
import android.view.View
import cards.baranka.data.callbacks.ICallbackAddRequisite
import cards.baranka.data.callbacks.ICallbackValidateRegistration
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Holds the owning screen, whose scope, view model, activity and error view are all used, and the
 * contract payload string, which is passed unchanged to the server call.
 */
class ContractScreenNewApplyRegistrationCallback(private val screen: ContractScreenNew, private val processArr:String): ICallbackValidateRegistration {

    override fun Success() {
        screen.scope.launch{
            val registrationViewModel = screen.registrationViewModel
            // Reading the URIs needs the activity's content resolver; the returned results are
            // awaited below, not here.
            val processed = registrationViewModel.processActivityResult(registrationViewModel.state.uris.toList(), screen.fa.contentResolver)
            // Filled in the order of the processed list, so the files keep the order of the
            // selected URIs.
            val out = ArrayList<File>()
            screen.scope.launch {
                // Wait for every attachment to be processed before sending the contract
                withContext(Dispatchers.IO) {
                    processed.forEach { out.add(it.await()) }
                }
                // When nothing was processed, the list is empty and the contract is sent with the
                // overload that takes no files.
                if(out.isEmpty()){
                    TaxiApi.processContractNew(processArr, object: ICallbackAddRequisite {
                        override fun success() {
                            // Flags are updated before navigation starts, so anything that reads
                            // UserInfo afterwards sees the agreement as applied.
                            UserInfo.fromAuthoregistration = false;
                            UserInfo.agreementApplied = true;
                            // An AuthorizeActivity host uses its own startMainActivity; any other
                            // host gets an explicit MainActivity intent and is then finished.
                            if(screen.fa is AuthorizeActivity){
                                screen.fa.startMainActivity();
                            } else {
                                val intMainAct = Intent(
                                    screen.activityContext,
                                    MainActivity::class.java
                                );
                                intMainAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                screen.activityContext.startActivity(intMainAct);
                                // Finishing the host removes it from the back stack, so pressing
                                // Back in MainActivity does not return to the contract screen.
                                screen.fa.finish()
                            }
                        }

                        override fun fail(error: String) {
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = error

                        }

                        override fun error(throwable: Throwable) {
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = throwable.localizedMessage
                        }
                    })
                }
                else {
                    // Uses the same callbacks as the no-file branch; the only difference is that
                    // the processed files are added to the request.
                    TaxiApi.processContractNew(processArr, out, object: ICallbackAddRequisite {
                        override fun success() {
                            UserInfo.fromAuthoregistration = false;
                            UserInfo.agreementApplied = true;
                            if(screen.fa is AuthorizeActivity){
                                screen.fa.startMainActivity();
                            } else {
                                val intMainAct = Intent(
                                    screen.activityContext,
                                    MainActivity::class.java
                                );
                                intMainAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                screen.activityContext.startActivity(intMainAct);
                                screen.fa.finish()
                            }
                        }

                        override fun fail(error: String) {
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = error

                        }

                        override fun error(throwable: Throwable) {
                            screen.textErrorValidation.visibility = View.VISIBLE
                            screen.textErrorValidation.text = throwable.localizedMessage
                        }
                    })
                }}

        }

    }

    /**
     * A validation failure never reaches the contract call; the message is shown and the user
     * stays on the screen.
     */
    override fun fail(error: String) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = error
    }

    override fun error(throwable: Throwable) {
        screen.textErrorValidation.visibility = View.VISIBLE
        screen.textErrorValidation.text = throwable.localizedMessage
    }
}
