/*
 * Keeps the jumper's online switch in step with JumperDataHolder and the server's permission. init
 * must run first: it draws the services, locks the switch and calls allowBJumper, whose success
 * unlocks it and whose failures go to refused. Going online then passes onOnlineToggled and the
 * view's permission check before onPermissionsOk.
 */
package cards.baranka.jumper

import cards.baranka.JumpApplication
import cards.baranka.data.callbacks.ICallbackCreateFillTicket
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.jumper.chains.ChainFactory
import cards.baranka.jumper.results.ResultYandexEvent
import cards.baranka.jumper.service.TaxiSwitcherService

/**
 * Drives an IJumperView (the Jumper page or the dashboard widget) from JumperDataHolder's state.
 * The online switch stays disabled until the server's allowBJumper allows the driver; a refusal
 * or failure shows the no-payment state for the rest of this presenter's life.
 */
class JumperPresenter(private val view: IJumperView) {

    /**
     * Every change the presenter makes to it is followed by updateServices, so the view redraws
     * from the holder.
     */
    private val dataHolder = JumperDataHolder.getInstance(JumpApplication.applicationContext)
    /**
     * False until allowBJumper succeeds, so a tap on the switch while the check is pending shows
     * the no-payment state.
     */
    private var allowed = false
    /**
     * Set by onDestroy; server callbacks test it because they can arrive after the view is gone.
     */
    private var destroyed = false

    fun init() {
        view.updateServices(dataHolder)
        view.enableExitSwitch(false)
        TaxiApi.allowBJumper(UserInfo.phone, UserInfo.deviceId, object : ICallbackCreateFillTicket {
            override fun Success() {
                if (destroyed) return
                allowed = true
                view.toggleWarning(false)
                view.enableExitSwitch(true)
            }

            override fun fail(error: String?) = refused()

            override fun error(t: Throwable?) = refused()
        })
    }

    private fun refused() {
        if (destroyed) return
        allowed = false
        // The switch is disabled from here on, so the driver is taken off the line here.
        if (dataHolder.isOnline) {
            dataHolder.goOnline(false)
            view.updateServices(dataHolder)
        }
        view.showNoPaymentState()
    }

    /**
     * Redraws on every resume, picking up holder changes made while the screen was hidden.
     */
    fun onResume() {
        view.updateServices(dataHolder)
        view.onUpdateJumperAtStartScreen()
    }

    fun onDestroy() {
        destroyed = true
    }

    fun onServiceClick(model: JumperTaxiModel) {
        dataHolder.updateTaxiServiceStatus(model, null)
        view.updateServices(dataHolder)
    }

    /**
     * Going offline is always taken. Going online keeps the switch off until every check has
     * passed: payment, at least one app checked, then the view's permissions (onPermissionsOk).
     */
    fun onOnlineToggled(on: Boolean) {
        if (!on) {
            dataHolder.goOnline(false)
            view.updateServices(dataHolder)
            return
        }
        // The tap is undone straight away; the holder goes online only through onPermissionsOk.
        view.toggleSwitchOn(false)
        when {
            !allowed -> view.showNoPaymentState()
            !dataHolder.isAnythingActive -> view.onNoServiceChecked()
            else -> view.verifyPermissions()
        }
    }

    fun onPermissionsOk() {
        // isRunning is true only between the service's onCreate and onDestroy; without it the
        // holder stays offline.
        if (!TaxiSwitcherService.isRunning) {
            view.showServiceNotConnectedDialog()
            return
        }
        dataHolder.goOnline(true)
        view.updateServices(dataHolder)
    }

    /**
     * shouldWaitOn only travels inside the failure event, for a retry in the same direction.
     */
    fun onOnlyYandexToggleChain(shouldWaitOn: Boolean, chainFactory: ChainFactory) {
        if (chainFactory.openYandex())
            view.onYandexSwitchComplete()
        else
            view.onYandexSwitchFailed(ResultYandexEvent(shouldWaitOn))
    }

    companion object {
        fun getInstance(view: IJumperView) = JumperPresenter(view)
    }
}
