package com.meltevia.loadcell.Pojos.Product

import java.io.Serializable

class ProductDetails : Serializable {
    var orderId: String? = null
    var res: Boolean = false
    var total_amount: Double = 0.0
    var skus: ArrayList<Skus>? = null


    /**
     * res and total_amount print as quoted strings; skus prints through each Skus toString, or as
     * null.
     */
    override fun toString(): String {
        return "{" +
                "\"orderId\":\"" + orderId + "\"" +
                ", \"res\":\"" + res + "\"" +
                ", \"total_amount\":\"" + total_amount + "\"" +
                ", \"skus\":" + skus +
                "}"
    }
}
