/*
 * Serializable holder for one saved card. Every string field defaults to an empty string.
 */
package com.meltevia.loadcell.Pojos

import java.io.Serializable

class Cards : Serializable {

    var card_exp_month: String? = ""
    var card_brand: String? = ""
    var expired: String? = ""
    var card_number: String? = ""
    var nickname: String? = ""
    var card_isin: String? = ""
    var name_on_card: String? = ""
    var card_issuer: String? = ""
    var card_reference: String? = ""
    var card_type: String? = ""
    var card_exp_year: String? = ""
    var card_security_code: String? = ""
    var card_token: String? = ""
    var card_fingerprint: String? = ""
    var selected: Boolean? = null

    /**
     * Every new card starts unselected, not null, though selected is declared nullable.
     */
    init {
        selected = false
    }

}
