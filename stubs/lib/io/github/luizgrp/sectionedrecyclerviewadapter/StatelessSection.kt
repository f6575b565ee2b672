// Stand-in for the luizgrp SectionedRecyclerViewAdapter library (not served by the registry): only the members
// this app calls.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.View

/** One header followed by getContentItemsTotal() items, bound by the subclass. */
abstract class StatelessSection(val sectionParameters: SectionParameters) {
    abstract fun getContentItemsTotal(): Int

    abstract fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)
}
