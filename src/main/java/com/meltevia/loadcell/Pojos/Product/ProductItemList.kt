/*
 * Jackson-mapped door entry binding door_id and products; a null products list is left out when
 * serialized.
 */
package com.meltevia.loadcell.Pojos.Product

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonInclude(JsonInclude.Include.NON_NULL)
class ProductItemList {
    @JsonProperty("door_id")
    var door_id: Int = 0

    @JsonProperty("products")
    var products: List<ProductItem>? = null

    /**
     * Builds JSON-like text by hand, relying on the products list's own toString for its elements.
     */
    override fun toString(): String {
        return "{\"door_id\":" + door_id +
                ", \"products\":" + products +
                '}'
    }
}
