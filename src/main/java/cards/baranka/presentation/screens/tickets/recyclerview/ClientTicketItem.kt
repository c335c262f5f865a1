/*
 * Renders one client ticket as a Groupie list row. bind copies the ticket's date, aggregator, id
 * and state into the row's text views, formats the amount through setSuffixToAmount, and colours
 * the state text from the ticket's stateColor string. getId derives the id from the class name's
 * hash, so every instance of this item reports the same id.
 */
package cards.baranka.presentation.screens.tickets.recyclerview

import android.graphics.Color
import android.view.View
import android.widget.TextView

import cards.baranka.R
import cards.baranka.data.dataModels.ClientTicketsRest

import com.xwray.groupie.Item
import com.xwray.groupie.kotlinandroidextensions.ViewHolder

class ClientTicketItem(private val clientTicket: ClientTicketsRest.Response.Item) : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.containerView.findViewById<TextView>(R.id.dateTv).text = clientTicket.date
        viewHolder.containerView.findViewById<TextView>(R.id.sumTv).text =
            setSuffixToAmount(clientTicket.amount.toString())
        viewHolder.containerView.findViewById<TextView>(R.id.taxiNameTv).text = clientTicket.aggregator
        // The id is inserted after a hash sign, so an id of 42 shows as "# 42".
        viewHolder.containerView.findViewById<TextView>(R.id.clientTicketIdTv).text = "# %s".format(clientTicket.id)
        viewHolder.containerView.findViewById<TextView>(R.id.ticketStatusTv).text = clientTicket.state
        // Color.parseColor throws IllegalArgumentException unless stateColor is a colour string it
        // accepts, such as "#RRGGBB".
        viewHolder.containerView.findViewById<TextView>(R.id.ticketStatusTv).setTextColor(Color.parseColor(clientTicket.stateColor))
    }

    override fun createViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    override fun getId(): Long {
        return javaClass.name.hashCode().toLong()
    }

    // Keeps at most two decimals and appends the ruble sign.
    private fun setSuffixToAmount(balance: String): String {
        // Trailing empty pieces are dropped, so "5." becomes ["5"] and takes the no-decimals
        // branch, giving "5 ₽ ".
        val balanceArray = balance.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        var result = ""
        result += balanceArray[0]
        // "12.00" loses its fraction and gives "12 ₽ ".
        if (balanceArray.size == 1 || balanceArray[1] == "00") {
            result += " ₽ "
        } else {
            if (balanceArray[1].length > 2) {
                // Extra digits are cut, not rounded: "12.345" gives "12.34 ₽ ".
                result += "." + balanceArray[1].filterIndexed { index, _ -> index < 2 } + " ₽ "
            } else {
                result += "." + balanceArray[1] + " ₽ "
            }
        }
        return result
    }

    override fun getLayout(): Int {
        return R.layout.item_client_ticket
    }
}
