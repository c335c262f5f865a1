/*
 * Groupie list item that shows one client check in the item_client_check layout and reports taps
 * on its row. bind copies the check's date, amount, aggregator, id and state into their text views
 * and colors the state text; the hosting check-list screen builds one item per check and passes
 * itself as the click listener.
 */
package cards.baranka.presentation.screens.cash

import android.graphics.Color
import android.view.View
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.dataModels.ClientChecks

import com.xwray.groupie.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

class CashCheckListRecyclerView(
    private val clientCheck: ClientChecks.Response.Item,
    private val clickListener: CheckListItemClickListener?
) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.containerView.findViewById<TextView>(R.id.checkDate).text = clientCheck.date
        // The amount is printed with toString and a trailing ".0" is dropped before the ruble sign
        // is appended, so 150.0 shows as "150 ₽" while 150.5 stays "150.5 ₽".
        viewHolder.containerView.findViewById<TextView>(R.id.checkAmount).text =
            String.format("%s \u20BD", clientCheck.amount.toString().removeSuffix(".0"))
        viewHolder.containerView.findViewById<TextView>(R.id.checkAggregator).text =
            clientCheck.aggregator
        viewHolder.containerView.findViewById<TextView>(R.id.checkId).text =
            String.format("# %s", clientCheck.id)
        viewHolder.containerView.findViewById<TextView>(R.id.checkState).text = clientCheck.state
        // stateColor has to be a string that Color.parseColor accepts, such as "#RRGGBB"; anything
        // else makes it throw while binding.
        viewHolder.containerView.findViewById<TextView>(R.id.checkState)
            .setTextColor(Color.parseColor(clientCheck.stateColor))

        // The listener is set again on each bind, so a recycled row reports the check it currently
        // shows; with a null listener a tap does nothing.
        viewHolder.itemView.setOnClickListener {
            clickListener?.onCheckListItemClick(clientCheck)
        }

    }

    override fun createViewHolder(itemView: View): ViewHolder = ViewHolder(itemView)

    override fun getLayout(): Int {
        return R.layout.item_client_check
    }

    /**
     * Every instance returns this same id, the hash of the class name.
     */
    override fun getId(): Long {
        return javaClass.name.hashCode().toLong()
    }

    interface CheckListItemClickListener {
        fun onCheckListItemClick(clientCheck: ClientChecks.Response.Item)
    }

}
