package com.meltevia.loadcell.Pojos

/**
 * A product image to download: the SKU it belongs to and the address of its picture.
 */
class ImageUrl {

    var skuId: String = ""
    var imageUrl: String = ""

}
