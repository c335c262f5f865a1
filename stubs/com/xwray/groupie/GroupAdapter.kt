// Stand-in for groupie's GroupAdapter (not served): a RecyclerView adapter over items that bind
// their own layout; an item's layout is its view type.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = mutableListOf<Item<*>>()

    /**
     * groupie's add takes any Group, which may span several rows; here each add is exactly one
     * Item and one row.
     */
    fun add(item: Item<*>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    override fun getItemId(position: Int): Long = items[position].getId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        @Suppress("UNCHECKED_CAST")
        return items.first { it.getLayout() == viewType }.createViewHolder(itemView) as VH
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        @Suppress("UNCHECKED_CAST")
        (items[position] as Item<GroupieViewHolder>).bind(holder, position)
    }
}
