// Stand-in for groupie's kotlin-android-extensions ViewHolder (not served): a holder that exposes
// its view as containerView.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import com.xwray.groupie.GroupieViewHolder

/**
 * groupie's version also implements LayoutContainer from kotlin-android-extensions; this one does
 * not.
 */
open class ViewHolder(val containerView: View) : GroupieViewHolder(containerView)
