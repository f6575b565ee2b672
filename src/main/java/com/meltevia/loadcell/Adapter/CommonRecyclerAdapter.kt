/*
 * Serves any list of items to a RecyclerView, taking the row layout and view ids from
 * setLayoutTextViews and leaving row filling to a PopulationListener. onCreateViewHolder inflates
 * the layout, looks up each id once and keeps those views in the holder. onBindViewHolder then
 * passes the views with the item to populateFrom. layoutId starts at 0 and viewIds empty, so
 * setLayoutTextViews has to run before the first row is created.
 */
package com.meltevia.loadcell.Adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * One adapter for every list: each row is inflated from the layout given to setLayoutTextViews,
 * its views are looked up by the given ids, and the PopulationListener fills them.
 */
class CommonRecyclerAdapter<T>(val context: Context?, private val items: MutableList<T>) :
    RecyclerView.Adapter<CommonRecyclerAdapter.ItemViewHolder>() {

    private var layoutId = 0
    private var viewIds = IntArray(0)
    private var populationListener: PopulationListener<T>? = null

    fun setLayoutTextViews(layoutId: Int, vararg viewIds: Int) {
        this.layoutId = layoutId
        this.viewIds = viewIds
    }

    @JvmName("setLayoutTextViewArray")
    fun setLayoutTextViews(layoutId: Int, viewIds: IntArray) = setLayoutTextViews(layoutId, *viewIds)

    fun setPopulationListener(populationListener: PopulationListener<T>) {
        this.populationListener = populationListener
    }

    /**
     * Adds to the backing list without notifying the adapter, so the caller has to call a notify
     * method before the new rows appear.
     */
    fun addAll(list: Collection<T>) {
        items.addAll(list)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val holder = ItemViewHolder(view, Array(viewIds.size) { view.findViewById<View>(viewIds[it]) })
        populationListener?.onRowCreate(holder.views)
        return holder
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The listener reads adapterPosition at click time, so it reports the row's current
        // position even after rows have moved since this bind.
        holder.itemView.setOnClickListener { populationListener?.itemClick(holder.adapterPosition, it) }
        populationListener?.populateFrom(holder.itemView, position, items[position], holder.views)
    }

    class ItemViewHolder(view: View, val views: Array<View>) : RecyclerView.ViewHolder(view)
}
