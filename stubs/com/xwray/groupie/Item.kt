// Stand-in for groupie's Item (not served): one row that names its layout, makes its holder and
// binds it.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * groupie gives each Item its own unique id by default; this stub's default is no id at all.
 */
abstract class Item<VH : GroupieViewHolder> {
    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int

    abstract fun createViewHolder(itemView: View): VH

    /** The adapter's item id for this row; none unless overridden. */
    open fun getId(): Long = RecyclerView.NO_ID
}
