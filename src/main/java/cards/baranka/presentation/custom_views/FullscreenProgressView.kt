/*
 * Covers its area with a tinted background and a centered indeterminate spinner. It consumes every
 * touch, so nothing inside or behind it reacts while it is visible.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar

import cards.baranka.R

class FullscreenProgressView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs){

    constructor(context: Context) : this(context, null)

    init {

        setBackgroundColor(resources.getColor(R.color.fullscreen_loading_background))
        val progress = ProgressBar(context)
        progress.indeterminateDrawable = resources.getDrawable(R.drawable.progress)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        addView(progress, params)
    }




    /**
     * Returning true here and in onTouchEvent keeps every gesture in this view. The spinner never
     * receives it, and views underneath get nothing either.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

}
