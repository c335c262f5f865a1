/*
 * Lets pull-to-refresh step aside for sideways gestures. The finger's X position is stored on
 * touch-down. Once a move drifts horizontally past the system touch slop, the layout stops
 * intercepting, so its children keep the gesture.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

class CustomSwipeRefreshView(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context, attrs) {

    private val touchSlop: Int

    private var prevX: Float = 0.toFloat()

    init {

        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> prevX = MotionEvent.obtain(event).x
            MotionEvent.ACTION_MOVE -> {
                val eventX = event.x
                val xDiff = abs(eventX - prevX)

                // Example: with a slop of 16 px, a move 20 px sideways returns false. Vertical
                // drift is never checked here.
                if (xDiff > touchSlop) {
                    return false
                }
            }
        }

        return super.onInterceptTouchEvent(event)
    }
}
