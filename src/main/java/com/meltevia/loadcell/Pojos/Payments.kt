package com.meltevia.loadcell.Pojos

import java.io.Serializable

class Payments : Serializable {
    var name = ""
    var label = ""
    var desc = ""
    /**
     * Defaults to 0 when never assigned.
     */
    var status = 0
}
