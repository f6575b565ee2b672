package com.meltevia.loadcell.Pojos.Product

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every property here is non-nullable with a default, so NON_NULL leaves none of them out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class ProductItem : Comparable<ProductItem> {
    @JsonProperty("sku_id")
    var sku_id: Int = 0

    @JsonProperty("tray_id")
    var tray_id: Int = 0

    @JsonProperty("name")
    var name: String = ""

    @JsonProperty("image")
    var image: String = ""

    @JsonProperty("mrp")
    var mrp: Double = 0.0

    @JsonProperty("selling_price")
    var selling_price: Double = 0.0

    @JsonProperty("quantity")
    var quantity: Int = 0

    @JsonProperty("selectedQuantity")
    var selectedQuantity: Int = 0

    @JsonProperty("discount")
    var discount: Int = 0

    var door_id: Int = 0

    var isSelected: Boolean = false

    @JsonProperty("offer_price")
    var offer_price: Double = 0.0
    @JsonProperty("offer_desc")
    var offer_desc: String = ""
    /**
     * Ordering uses tray_id only, so two items on the same tray compare as 0 even when their
     * sku_id differs.
     */
    override fun compareTo(other: ProductItem): Int {
        return this.tray_id.compareTo(other.tray_id)
    }

    /**
     * name and image are wrapped in single quotes inside the double quotes, so a name of Tea
     * prints as "'Tea'".
     */
    override fun toString(): String {
        return "{" +
                "\"sku_id\":\"" + sku_id + "\"" +
                "" +
                ",\"tray_id\":\"" + tray_id + "\"" +
                "" +
                ",\"name\":\"'" + name + "'\"" +
                ",\"image\":\"'" + image + "'\"" +
                ",\"mrp\":\"" + mrp + "\"" +
                ",\"selling_price\":\"" + selling_price + "\"" +
                ",\"quantity\":\"" + quantity + "\"" +
                ",\"selectedQuantity\":\"" + selectedQuantity + "\"" +
                ",\"discount\":\"" + discount + "\"" +
                ",\"door_id\":\"" + door_id + "\"" +
                ",\"isSelected\":\"" + isSelected + "\"" +
                ",\"offer_price\":\"" + offer_price + "\"" +
                ",\"offer_desc\":\"" + offer_desc + "\"" +
                "}"
    }
}
