/*
 * Toggles one balance entry between its collapsed and expanded look each time it is tapped. The
 * ExpandableLayout's current expansion picks the direction, and the header background, text
 * colours, diamond icon and which of the two sum views is shown all change together with the
 * collapse or expand call.
 */
package cards.baranka.presentation.screens.main

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cards.baranka.R

import net.cachapa.expandablelayout.ExpandableLayout

internal class BalanceEntryClickListener(
    val expandableLayout: ExpandableLayout,
    private val header: RelativeLayout,
    private val sum: TextView,
    private val entry: View,
    private val totalSum: Int,
    private val dateTime: TextView,
    private val name: TextView,
    private val diamond: ImageView,
    private val sumExpanded: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any expansion above zero, including a layout that is still animating, counts as open, so
        // the tap collapses it.
        if (expandableLayout.expansion > 0) {
            header.setBackgroundResource(R.color.transparent)
            // In the collapsed look the sum colour follows the sign of totalSum: positive is
            // green, and zero or negative is red.
            sum.setTextColor(
                entry.resources.getColor(
                    if (totalSum > 0) R.color.entrySumColorGreen else R.color.entrySumColorRed
                )
            )
            dateTime.setTextColor(entry.resources.getColor(R.color.entryTimeColor))
            name.setTextColor(entry.resources.getColor(R.color.entryNameColor))
            diamond.visibility = View.GONE
            expandableLayout.collapse()
            sumExpanded.visibility = View.INVISIBLE
            sum.visibility = View.VISIBLE
        } else {
            header.setBackgroundResource(R.drawable.green_background)
            sum.setTextColor(entry.resources.getColor(R.color.entrySumColorWhite))
            sumExpanded.setTextColor(entry.resources.getColor(R.color.entrySumColorWhite))
            dateTime.setTextColor(entry.resources.getColor(R.color.entrySumColorWhite))
            name.setTextColor(entry.resources.getColor(R.color.entrySumColorWhite))
            diamond.visibility = View.VISIBLE
            expandableLayout.expand()
            // The expanded sum takes the plain sum's place, and INVISIBLE keeps the plain sum's
            // space in the layout.
            sumExpanded.visibility =  View.VISIBLE
            sum.visibility = View.INVISIBLE
        }
    }
}
