/*
 * Shows the product layout once products are available. It sets up the toolbar, hides the
 * not-found panel and loader, sorts the doors and selects the first, then posts
 * FillProductsRunnable to the UI thread to fill the door and product views.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.meltevia.loadcell.R

internal class ShowProductsRunnable(val fragment: ProductListFragment) : Runnable {
    override fun run() {
        fragment.setupToolbar()
        fragment.view!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.VISIBLE
        fragment.doors.sort()
        // Index 0 requires at least one door; an empty list throws IndexOutOfBoundsException.
        fragment.doorSelected = fragment.doors[0]
        fragment.activity!!.runOnUiThread(FillProductsRunnable(this))
    }
}
