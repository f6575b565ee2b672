package com.meltevia.loadcell.Pojos

/**
 * Not Serializable, unlike the other classes here; sku_name starts null.
 */
class RefillItem {

    var sku_id = 0
    var tray_id = 0
    var quantity_on_tray = 0
    var quantity_in_db = 0
    var sku_name: String? = null
    var check_enabled = false

}
