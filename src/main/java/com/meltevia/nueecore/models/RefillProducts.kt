/*
 * Wraps a list of RefillData with a lastModified value; toString prints the list through each
 * item's own toString.
 */
package com.meltevia.nueecore.models

import java.io.Serializable

class RefillProducts : Serializable {
    var data: List<RefillData>? = null
    var lastModified: String? = null

    override fun toString(): String {
        return "RefillProducts{" +
                "data=" + data +
                ", lastModified='" + lastModified + '\''.toString() +
                '}'.toString()
    }

}
