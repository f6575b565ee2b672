/*
 * Mutable SKU record; every field, quantity and total included, is a string defaulting to empty.
 */
package com.meltevia.loadcell.Pojos.Product

class FinalItemSKU {
    var id = ""
    var name = ""
    var quantity = ""
    var skuTotal = ""
    var placeholder = ""
}
