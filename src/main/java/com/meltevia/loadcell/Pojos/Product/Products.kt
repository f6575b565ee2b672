/*
 * Wraps the per-door product lists; toString writes them under a product_list key, printing null
 * when unset.
 */
package com.meltevia.loadcell.Pojos.Product

class Products {
    var productItemList: List<ProductItemList>? = null

    override fun toString(): String {
        return "{" +
                "\"product_list\":" + productItemList +
                '}'
    }
}
