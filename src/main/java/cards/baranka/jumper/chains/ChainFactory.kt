/*
 * Starts other taxi apps from the jumper; the Boolean from openYandex is what
 * onOnlyYandexToggleChain turns into success or failure on the view.
 */
package cards.baranka.jumper.chains

import android.content.Context
import android.content.Intent
import cards.baranka.jumper.JumperDataHolder

/**
 * Builds the chains of steps that switch a taxi app's status. The steps inside the other apps
 * act on their screens, which no machine here has, so a chain goes as far as bringing the app to
 * the front.
 */
class ChainFactory(private val context: Context) {

    /**
     * Brings Yandex Taximeter to the front; false when it is not installed.
     */
    fun openYandex(): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(JumperDataHolder.keyYandex)
            ?: return false
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as the
        // application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
