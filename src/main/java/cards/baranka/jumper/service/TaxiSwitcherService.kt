/*
 * The service's lifecycle drives a process-wide isRunning flag that
 * JumperPresenter.onPermissionsOk checks before going online; returnToJumper reopens
 * JumperActivity from a non-activity context.
 */
package cards.baranka.jumper.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import cards.baranka.jumper.JumperActivity

/**
 * The accessibility service through which the jumper works in the other taxi apps. Those apps are
 * host programs no machine here has, so it acts on none of their screens: it tells whether it is
 * connected and brings the Jumper page back.
 */
class TaxiSwitcherService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy, so the flag is already false while teardown runs.
        isRunning = false
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    companion object {

        /**
         * True while the system keeps the service (enabled in the accessibility settings) running.
         */
        @Volatile
        var isRunning = false
            private set

        fun returnToJumper(context: Context) {
            val intent = Intent(context, JumperActivity::class.java)
            // REORDER_TO_FRONT raises an existing JumperActivity instead of stacking another;
            // NEW_TASK lets a service context start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }
    }
}
