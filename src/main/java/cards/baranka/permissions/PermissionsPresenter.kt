/*
 * Gates a screen on the jumper's accessibility service being enabled. The constructor checks at
 * once; when off it swaps mainView for the panel and registers on EventBus. Results from the
 * settings screen re-check the setting, and only the matching request code with the service now on
 * removes the panel, restores mainView and unregisters, so a cancelled visit leaves the panel up.
 */
package cards.baranka.permissions

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import cards.baranka.R
import cards.baranka.data.bus.ActivityResultEvent
import cards.baranka.jumper.service.TaxiSwitcherService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * While the jumper's accessibility service (TaxiSwitcherService) is not enabled, covers mainView
 * with a panel in container that sends the user to the accessibility settings. The result comes
 * back through handleActivityResult, or as an ActivityResultEvent from activities that post it;
 * once the service is enabled the panel goes and onAllGranted runs (at once if it already is).
 */
class PermissionsPresenter(
    private val container: ViewGroup,
    private val mainView: View,
    private val activity: AppCompatActivity,
    private val onAllGranted: (() -> Unit)? = null
) {

    /**
     * Non-null exactly while the panel is shown and this object is registered on EventBus.
     */
    private var panel: View? = null

    val allPermissionsEnabled: Boolean
        get() {
            val enabled = Settings.Secure.getString(activity.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val service = ComponentName(activity, TaxiSwitcherService::class.java)
            // Comparing ComponentName objects also matches the short form whose class starts with
            // "." after the slash.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
        }

    init {
        if (allPermissionsEnabled) {
            onAllGranted?.invoke()
        } else {
            // Passing container with attachToRoot false gives the panel container's layout params
            // before addView.
            val panel = activity.layoutInflater.inflate(R.layout.permissions_panel, container, false)
            panel.findViewById<Button>(R.id.permissionsButton).setOnClickListener {
                // Whatever resultCode the settings screen returns, handleActivityResult decides by
                // reading the setting again.
                activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), REQUEST_CODE)
            }
            mainView.visibility = View.GONE
            container.addView(panel)
            this.panel = panel
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Shows the panel's menu button, calling onMenu when tapped.
     */
    fun initMenu(onMenu: () -> Unit) {
        // Returns without effect when no panel is shown, e.g. when the service was already enabled
        // at construction.
        val button = panel?.findViewById<ImageButton>(R.id.permissionsMenu) ?: return
        button.visibility = View.VISIBLE
        button.setOnClickListener { onMenu() }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val panel = panel
        // The null panel check makes a second delivery, activity callback plus EventBus event, a
        // no-op.
        if (requestCode != REQUEST_CODE || panel == null || !allPermissionsEnabled) return
        container.removeView(panel)
        this.panel = null
        mainView.visibility = View.VISIBLE
        EventBus.getDefault().unregister(this)
        onAllGranted?.invoke()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActivityResultEvent(event: ActivityResultEvent) {
        handleActivityResult(event.requestCode, event.resultCode, event.data)
    }

    companion object {
        const val REQUEST_CODE = 0x16
    }
}
