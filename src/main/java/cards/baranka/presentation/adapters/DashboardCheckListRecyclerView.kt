/*
 * Groupie item that fills one client-check row with the check's date, amount, aggregator, id and
 * state, and passes taps on the row to an optional listener. The amount becomes text with a
 * trailing ".0" dropped, so 150.0 shows as "150 ₽" while 150.5 stays "150.5 ₽". The state text is
 * tinted with a color parsed from the check's stateColor.
 */
package cards.baranka.presentation.adapters

import android.graphics.Color
import android.view.View
import android.widget.TextView
import cards.baranka.R
import cards.baranka.data.dataModels.ClientChecks
import com.xwray.groupie.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

class DashboardCheckListRecyclerView(
    private val clientCheck: ClientChecks.Response.Item,
    private val clickListener: CheckListItemClickListener?
) :
    Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.containerView.findViewById<TextView>(R.id.checkDate).text = clientCheck.date
        viewHolder.containerView.findViewById<TextView>(R.id.checkAmount).text = String.format(
            "%s ₽",
            clientCheck.amount.toString().removeSuffix(".0")
        )
        viewHolder.containerView.findViewById<TextView>(R.id.checkAggregator).text = clientCheck.aggregator
        viewHolder.containerView.findViewById<TextView>(R.id.checkId).text = String.format("# %s", clientCheck.id)
        viewHolder.containerView.findViewById<TextView>(R.id.checkState).text = clientCheck.state
        // Color.parseColor throws IllegalArgumentException for strings it cannot read, such as
        // anything other than forms like #RRGGBB or #AARRGGBB.
        viewHolder.containerView.findViewById<TextView>(R.id.checkState)
            .setTextColor(Color.parseColor(clientCheck.stateColor))
        // With a null listener the row still gets a click handler, but taps do nothing.
        viewHolder.itemView.setOnClickListener {
            clickListener?.onCheckListItemClick(clientCheck)
        }

    }

    interface CheckListItemClickListener {
        fun onCheckListItemClick(clientCheck: ClientChecks.Response.Item)
    }

    override fun getLayout(): Int {

        return R.layout.item_client_check_dashboard
    }

    /**
     * Every instance returns the same id, the hash of the class name, not one per check.
     */
    override fun getId(): Long {
        return this.javaClass.name.hashCode().toLong()
    }

    override fun createViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }
}
