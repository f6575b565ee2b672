// Stand-in for the luizgrp SectionedRecyclerViewAdapter library (not served by the registry): only the members
// this app calls.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/** Lays out each section's header and then its items, section after section in the order added. */
class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<StatelessSection>()

    fun addSection(section: StatelessSection) {
        sections.add(section)
    }

    override fun getItemCount() = sections.sumOf { it.getContentItemsTotal() + 1 }

    // Two view types per section: 2 * index for its header, 2 * index + 1 for its items.
    override fun getItemViewType(position: Int): Int {
        val (index, item) = locate(position)
        return 2 * index + if (item < 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / 2]
        val header = viewType % 2 == 0
        val layout = if (header) section.sectionParameters.headerResourceId else section.sectionParameters.itemResourceId
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return if (header) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (index, item) = locate(position)
        if (item < 0) sections[index].onBindHeaderViewHolder(holder) else sections[index].onBindItemViewHolder(holder, item)
    }

    /** The section at [position] and the item's place in it, -1 for the section's header. */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        sections.forEachIndexed { index, section ->
            val size = section.getContentItemsTotal() + 1
            if (rest < size) return Pair(index, rest - 1)
            rest -= size
        }
        throw IndexOutOfBoundsException("No item at $position")
    }
}
