/*
 * Shows one row per referred driver from the referral history. Each row gets the name, bonus,
 * creation date, trip count and trip sum straight from the model's fields, with no formatting. The
 * row count follows itemList, which this class offers no way to replace after construction.
 */
package cards.baranka.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod

class ReferralProgramDriversRecyclerAdapter(private var itemList: ArrayList<ApiResponseReferralHistoryByPeriod.Drivers>) :
    RecyclerView.Adapter<ReferralProgramDriversRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_driver_bonus, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {

        return itemList.size
    }

    /**
     * The base implementation returns RecyclerView.NO_ID, since stable ids are not enabled here.
     */
    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * All five text views are written on every bind, so a recycled row never shows another
     * driver's values.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemDriver.findViewById<TextView>(R.id.driverName).text = itemList[position].driverName
        holder.itemDriver.findViewById<TextView>(R.id.bonusAmount).text = itemList[position].bonus
        holder.itemDriver.findViewById<TextView>(R.id.date).text = itemList[position].driverCreationDate
        holder.itemDriver.findViewById<TextView>(R.id.tripsNumber).text = itemList[position].tripsCount
        holder.itemDriver.findViewById<TextView>(R.id.tripsAmount).text = itemList[position].tripsSum

    }

    /**
     * The holder keeps only the root view, so each bind looks up the child views with
     * findViewById.
     */
    class ViewHolder(val itemDriver: View) : RecyclerView.ViewHolder(itemDriver) {


    }

}
