/*
 * Feeds a RecyclerView a fixed 3000 rows that cycle through a list of integers, showing each one
 * as a number or, in month mode, as an abbreviated Russian month name. Both onBindViewHolder and
 * getItemText map a row position onto the list with a modulo, so values repeat every list.size
 * rows. setList swaps the list in and redraws every row.
 */
package cards.baranka.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R

class CalendarRecyclerAdapter(private var list: ArrayList<Int>, private val isMonth: Boolean) :
    RecyclerView.Adapter<CalendarRecyclerAdapter.ViewHolder>() {

    private var imageSize = 0
    private val months = arrayOf(
        "янв.",
        "фев.",
        "мар.",
        "апр.",
        "мая",
        "июн.",
        "июл.",
        "авг.",
        "сен.",
        "окт.",
        "нояб.",
        "дек."
    )

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_dialog_calendar, viewGroup, false)
        return ViewHolder(v)
    }

    fun getItemText(position: Int) : Int{

        // Positions wrap around the list so the calendar scrolls endlessly
        val realPosition = position % list.size
        return  list[realPosition]



    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * The list must not be empty, because every position is taken modulo list.size.
     */
    fun setList(list: ArrayList<Int>){

        this.list = list
        notifyDataSetChanged()


    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val realPosition = position % list.size
        val item = list[realPosition]


        if (isMonth) {
            // In month mode each value is used as a zero-based index into months, so it must lie
            // in 0..11.
            val month = months[item]
            holder.itemCalendarView.findViewById<TextView>(R.id.itemCalendarText).text = month
        } else {
            holder.itemCalendarView.findViewById<TextView>(R.id.itemCalendarText).text =
                item.toString()
        }


    }

    override fun getItemCount(): Int {

        // The count ignores the list size; with 12 months, row 2999 binds 2999 % 12 = 11, the last
        // month.
        return 3000
    }


    class ViewHolder(val itemCalendarView: View) : RecyclerView.ViewHolder(itemCalendarView)

}
