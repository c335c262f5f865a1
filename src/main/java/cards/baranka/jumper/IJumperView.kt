/*
 * Commands a presenter sends to the jumper screen: switch state, warning visibility, dialogs for
 * failures and refreshes of the service list.
 */
package cards.baranka.jumper

import cards.baranka.jumper.results.ResultYandexEvent

interface IJumperView {

    //    P |-> V
    fun toggleWarning(on: Boolean)

    fun verifyPermissions()
    fun toggleSwitchOn(on: Boolean)
    fun enableExitSwitch(enable: Boolean)
    fun showServiceNotConnectedDialog()
    fun onYandexSwitchFailed(result: ResultYandexEvent)
    fun onYandexSwitchComplete()
    fun onNoServiceChecked()
    fun updateServices(dataHolder: JumperDataHolder)
    fun showNoPaymentState()
    fun onUpdateJumperAtStartScreen()
}
