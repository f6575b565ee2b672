/*
 * Switches the product screen to its not-found state and starts a five-second
 * ProductNotFoundTimer, stored in the fragment's timedOutTimer, whose finish leaves this screen.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.meltevia.loadcell.R

internal class ProductNotFoundRunnable(val fragment: ProductListFragment) : Runnable {

    override fun run() {
        fragment.view!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.VISIBLE
        fragment.timedOutTimer = ProductNotFoundTimer( this, 5000, 1000 ).start();
    }

}
