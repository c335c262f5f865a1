/*
 * Wraps an existing view as a screen, offering visibility toggling, typed view lookup and resource
 * helpers that all resolve through the wrapped view's context.
 */
package cards.baranka.presentation.screens

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View

abstract class ScreenView<V>(internal val screenView: V) where V : View {

    fun show() {
        screenView.visibility = View.VISIBLE
    }

    fun hide() {
        // GONE also removes the view from layout, unlike INVISIBLE.
        screenView.visibility = View.GONE
    }

    /**
     * INVISIBLE counts as not visible, the same as GONE.
     */
    fun isCurrentScreenVisible() = screenView.visibility == View.VISIBLE

    fun <T : View> findView(id: Int): T = screenView.findViewById(id)

    fun color(id: Int): Int {
        return screenView.context.resources.getColor(id)
    }
    fun string(id: Int): String {
        return screenView.context.resources.getString(id)
    }
    fun dpToPx(dp: Float): Float {
        val displayMetrics = screenView.resources.displayMetrics
        return dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}

/**
 * The receiver must be an Activity, because the cast fails for any other Context.
 */
fun <T : View> Context.findView(id: Int): T = (this as Activity).findViewById(id)
