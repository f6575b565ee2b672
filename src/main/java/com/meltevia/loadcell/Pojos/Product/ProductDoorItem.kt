/*
 * Immutable pairing of a title, empty by default, with its product items.
 */
package com.meltevia.loadcell.Pojos.Product

data class ProductDoorItem(val title: String = "", val productItems: List<ProductItem>)
