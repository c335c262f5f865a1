/*
 * Lists referral-program conditions, one row each with the name, the achieved value and the
 * required value as the model holds them, plus an icon for whether the condition is met. The
 * caller supplies both icons, so the adapter holds no drawable resources of its own. A row gets
 * iconDone only when isDone equals the string "1"; any other value gets iconNotDone.
 */
package cards.baranka.presentation.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cards.baranka.R
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod

class ReferralProgramConditionsRecyclerAdapter(
    private var itemList: ArrayList<ApiResponseReferralHistoryByPeriod.Conditions>,
    private var iconDone: Drawable,
    private var iconNotDone: Drawable
) : RecyclerView.Adapter<ReferralProgramConditionsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_condition_bonus, viewGroup, false)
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

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.condition.findViewById<TextView>(R.id.conditionDone).text = itemList.get(position).doneValue
        holder.condition.findViewById<TextView>(R.id.conditionRequired).text = itemList.get(position).totalValue
        holder.condition.findViewById<TextView>(R.id.conditionLabel).text = itemList[position].name

        // Both branches set the image, so a recycled holder never keeps the previous row's icon.
        if (itemList.get(position).isDone.equals("1")) {

            holder.condition.findViewById<ImageView>(R.id.conditionImage).setImageDrawable(iconDone)
        } else {

            holder.condition.findViewById<ImageView>(R.id.conditionImage).setImageDrawable(iconNotDone)
        }


    }

    class ViewHolder(val condition: View) : RecyclerView.ViewHolder(condition)

}
