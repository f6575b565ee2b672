/*
 * Refreshes the door list, then the product view for the fragment's selected door.
 */
package com.meltevia.loadcell.product.view

internal class FillProductsRunnable(private val outer: ShowProductsRunnable) : Runnable {

    override fun run() {
        outer.fragment.fillDoorList()
        outer.fragment.fillProductView(outer.fragment.doorSelected)
    }
}
