package com.meltevia.loadcell.Pojos

import java.io.Serializable

class PaymentLists : Serializable {

    var header = ""
    /**
     * Null until assigned; header starts empty.
     */
    var items: MutableList<Payments>? = null

}
