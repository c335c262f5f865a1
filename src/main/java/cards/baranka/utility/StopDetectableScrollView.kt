/*
 * A ScrollView subclass that adds no behaviour; its two constructors let it be inflated from a
 * layout or created in code.
 */
package cards.baranka.utility

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The scroll view of the pull-to-refresh screens; they use it as a plain ScrollView.
 */
class StopDetectableScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    constructor(context: Context) : this(context, null)
}
