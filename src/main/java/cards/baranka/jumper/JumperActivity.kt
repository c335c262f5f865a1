/*
 * Activity that shows the jumper screen and implements IJumperView, so a JumperPresenter drives it
 * through those callbacks. onCreate sets the layout, builds the presenter, wires the service list
 * and the online switch, starts the presenter and then creates the PermissionsPresenter. User taps
 * on the list switches and the online switch go to the presenter, which answers through methods
 * such as updateServices, toggleSwitchOn and the dialog callbacks. The presenter is nullable:
 * onStart and onResume recreate it if it is missing, and onDestroy notifies it.
 */
package cards.baranka.jumper

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cards.baranka.R
import cards.baranka.data.local.AppPage
import cards.baranka.jumper.chains.ChainFactory
import cards.baranka.jumper.results.ResultYandexEvent
import cards.baranka.jumper.service.TaxiSwitcherService
import cards.baranka.permissions.PermissionsPresenter
import cards.baranka.presentation.activities.GenericActivityNavBar

class JumperActivity : GenericActivityNavBar(), IJumperView {

    /**
     * Assigned in prepareUI during onCreate, so updateServices must not run before that, or the
     * lateinit read throws.
     */
    lateinit var adapter: JumperAdapter
    /**
     * Assigned at the end of onCreate, after presenter?.init(); verifyPermissions and
     * onActivityResult read it.
     */
    lateinit var permissions: PermissionsPresenter
    /**
     * Nullable so onStart and onResume can recreate it. Every call goes through ?. and becomes a
     * no-op while it is null.
     */
    var presenter: JumperPresenter? = null

    override fun toggleSwitchOn(on: Boolean) {
        val switchOnline = findViewById<SwitchCompat>(R.id.switchOnline)
        switchOnline.isChecked = on
    }


    override fun getCurrentAppPage(): AppPage = AppPage.JUMPER

    override fun onCreate(savedInstanceState: Bundle?) {
        // JUMPER layout here
        setContentView(R.layout.activity_jumper)
        super.onCreate(savedInstanceState)

        val title = getTitleFromAppPage(getCurrentAppPage())
        val tvTitle = findViewById<TextView>(R.id.toolbar_title)
        tvTitle.text = title
        headerVisibility = false

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            openNavDrawer()
        }

        val dataHolder = JumperDataHolder.getInstance(applicationContext)
        presenter = JumperPresenter(this)

        prepareUI(dataHolder)
        // Runs after prepareUI, so the adapter and switch listener exist before the presenter
        // starts driving the view.
        presenter?.init()

        permissions = PermissionsPresenter(contentFrame, primaryContentView, this)
        permissions.initMenu {
            openNavDrawer()
        }
    }


    override fun toggleWarning(on: Boolean) {
        val btnWarning = findViewById<ImageButton>(R.id.btnWarning)
        btnWarning.visibility = if (on) View.VISIBLE else View.GONE
    }


    private fun prepareUI(dataHolder: JumperDataHolder) {

        findViewById<ImageButton>(R.id.btnWarning).setOnClickListener { view ->
            MessageDialog.newInstance(true).show(supportFragmentManager, "tag")
        }
        findViewById<TextView>(R.id.howItWorksBtn).setOnClickListener { view ->
            MessageDialog.newInstance(false).show(supportFragmentManager, "tag")
        }
        val recyclerView = findViewById<RecyclerView>(R.id.listServices)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        // The decoration is prepared but never attached to the list
        val itemDecoration = DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider)!!)

        // Each row's switch toggle is forwarded with its JumperTaxiModel to
        // presenter.onServiceClick.
        adapter = JumperAdapter(object : SwitchClickListener {
            override fun onSwitched(taxiModel: JumperTaxiModel) {
                presenter?.onServiceClick(taxiModel)
            }
        })
        recyclerView.adapter = adapter

        val switchButton = findViewById<SwitchCompat>(R.id.switchOnline)
        // A click listener rather than a checked-change listener, so only user taps reach the
        // presenter. The isChecked writes in toggleSwitchOn and updateServices do not trigger it.
        // When onClick fires the switch has already flipped, so isChecked is the new state.
        switchButton.setOnClickListener(View.OnClickListener { view ->
            val isChecked = findViewById<SwitchCompat>(R.id.switchOnline).isChecked
            presenter?.onOnlineToggled(isChecked)
        })
    }


    override fun verifyPermissions() {
        // The presenter hears only the success case; with any permission missing nothing happens
        // here.
        if (!permissions.allPermissionsEnabled) return

        presenter?.onPermissionsOk()
    }


    override fun showNoPaymentState() {
        // Disables the online switch and forces the warning button visible.
        this.enableExitSwitch(false)

        val btnWarning = findViewById<ImageButton>(R.id.btnWarning)
        btnWarning.visibility = View.VISIBLE
    }


    override fun updateServices(dataHolder: JumperDataHolder) {

        // The switch and the status label both follow isOnline: true sets "На линии", false sets
        // "Выйти на линию".
        findViewById<SwitchCompat>(R.id.switchOnline).isChecked = dataHolder.isOnline
        if (dataHolder.isOnline)
            findViewById<TextView>(R.id.onlineSwitchStatus).text = "На линии"
        else
            findViewById<TextView>(R.id.onlineSwitchStatus).text = "Выйти на линию"

        adapter.update(dataHolder.allData)
    }


    private fun showAlertDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setMessage("Для работы приложения, необходимо включить сервис в настройках")
                .setCancelable(false)
                .setNegativeButton("Отмена") { dialog, id ->
                    dialog.cancel()
                }
                .setPositiveButton("Включить") { dialog, id ->
                }
        val alert = alertBuilder.create()
        alert.show()
    }


    override fun onUpdateJumperAtStartScreen() {

    }


    override fun enableExitSwitch(enable: Boolean) {
        val switchButton = findViewById<SwitchCompat>(R.id.switchOnline)
        switchButton.isEnabled = enable
    }


    override fun onNoServiceChecked() {
        AlertDialog.Builder(this)
                .setMessage(R.string.error_no_services_enabled)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    override fun onStart() {
        super.onStart()

        // presenter is normally already set by onCreate. This only covers the case where it is
        // null.
        if (presenter == null) presenter = JumperPresenter(this)
    }


    override fun onResume() {
        super.onResume()

        if (presenter == null) presenter = JumperPresenter(this)

        // Runs on every resume, not just the first.
        presenter?.onResume()
    }


    override fun onYandexSwitchFailed(result: ResultYandexEvent) {
        AlertDialog.Builder(this)
                .setMessage(if (result.shouldWaitOn == true) R.string.error_yandex_failed_to_exit else R.string.error_yandex_failed_to_busy)
                .setNegativeButton(R.string.action_goto_yandex) { dialog, which ->
                    presenter?.onOnlyYandexToggleChain(result.shouldWaitOn as Boolean, ChainFactory(this))
                }
                .setPositiveButton(R.string.action_understood, null)
                .show()
    }


    override fun onYandexSwitchComplete() {
        TaxiSwitcherService.returnToJumper(this)
    }


    override fun onDestroy() {
        // The presenter is notified before super.onDestroy, while the activity is still intact.
        presenter?.onDestroy()

        super.onDestroy()
    }


    override fun showServiceNotConnectedDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.error_service_not_connected_restart_app)
                .setPositiveButton(R.string.ok, null)
                .show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is passed on to the permissions presenter after the base class handles it.
        permissions.handleActivityResult(requestCode, resultCode, data)
    }
}
