/*
 * Reports whether the device shows on-screen navigation keys. It compares the display's real size
 * with the size available to apps, and a difference in either dimension counts as soft keys.
 */
package cards.baranka.utility

import android.util.DisplayMetrics
import android.view.WindowManager

class SoftkeyDetector {
    companion object {
        private var _haveSoftKeys: Boolean? = null
        fun hasSoftKeys(windowManager: WindowManager) : Boolean{
            // The answer is cached in the companion for the life of the process, so the first
            // caller's WindowManager decides it and later arguments are ignored.
            if(_haveSoftKeys==null) {
                val display = windowManager.getDefaultDisplay()
                val metrics = DisplayMetrics()
                display.getRealMetrics(metrics)
                val realHeight = metrics.heightPixels
                val realWidth = metrics.widthPixels
                val displayMetrics = DisplayMetrics()
                display.getMetrics(displayMetrics)
                val displayHeight = displayMetrics.heightPixels
                val displayWidth = displayMetrics.widthPixels
                _haveSoftKeys = realWidth - displayWidth > 0 || realHeight - displayHeight > 0
            }
            return _haveSoftKeys!!
        }
    }
}
