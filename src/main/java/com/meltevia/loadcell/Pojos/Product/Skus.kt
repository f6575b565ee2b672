package com.meltevia.loadcell.Pojos.Product

class Skus {

    var skuid: Int = 0

    var name: String? = null

    var qty: Int = 0


    var sku_total: Double = 0.0

    var unit_price: Double = 0.0


    var image_url: String? = null

    /**
     * door_id defaults to 1, while the other numeric fields default to 0.
     */
    var door_id: Int = 1
    var desc: String? = null
    var tray_id: Int? = null

    /**
     * desc prints under the key offer_desc, and a null tray_id prints as the text null.
     */
    override fun toString(): String {
        return "{" +
                "\"skuid\":\"" + skuid + "\"" +
                ", \"name\":\"" + name + "\"" +
                ", \"sku_total\":\"" + sku_total + "\"" +
                ", \"unit_price\":\"" + unit_price + "\"" +
                ", \"qty\":\"" + qty + "\"" +
                ", \"image_url\":\"" + image_url + "\"" +
                ", \"door_id\":\"" + door_id + "\"" +
                ",\"tray_id\":\"" + tray_id + "\"" +
                ",\"offer_desc\":\"" + desc + "\"" + "}"
    }
}
