/*
 * Fetches the item's image through Picasso and saves the bitmap to internal storage under the
 * given key, as a block run with an AnkoAsyncContext.
 */
package com.meltevia.loadcell.product.view

import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Utils.AppUtility
import com.squareup.picasso.Picasso
import org.jetbrains.anko.AnkoAsyncContext

// Downloads the product image and stores it in internal storage under the given key
internal class SaveProductImageTask(private val adapter: ProductListFragment.ProductAdapter, private val item: ProductItem, private val key: String) : (AnkoAsyncContext<ProductListFragment.ProductAdapter>) -> Unit {

    /**
     * Picasso's get() blocks and is not allowed on the main thread, so this must run in the
     * background. The context argument is not used.
     */
    override fun invoke(it: AnkoAsyncContext<ProductListFragment.ProductAdapter>) {
        val context = adapter.context
        val mBitmap = Picasso.get().load(item.image).get()
        AppUtility.saveToInternalStorage(context, mBitmap, key)
    }
}
