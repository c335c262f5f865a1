/*
 * An image view whose argument-free startAnimation() builds a new one-second turn from 0 to 360
 * degrees and plays it once, so each call starts the turn over.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.RotateAnimation

import androidx.appcompat.widget.AppCompatImageView

/**
 * The refresh icon of a card; it turns once each time a refresh is asked for.
 */
class LoadingSpinner(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    constructor(context: Context) : this(context, null)

    fun startAnimation() {
        // RELATIVE_TO_SELF at 0.5 on both axes puts the pivot at the view's centre, so the icon
        // turns in place rather than about its corner.
        val rotation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotation.duration = 1000
        // This calls View.startAnimation(Animation), the overload that takes an argument, not this
        // method again.
        startAnimation(rotation)
    }
}
