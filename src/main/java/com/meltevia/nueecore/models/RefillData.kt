/*
 * Models one refill entry that Gson maps to and from JSON, using SerializedName to bind snake_case
 * keys to camelCase properties. sendRequest serializes the whole object with Gson and posts that
 * JSON through NetworkCall, handing over the caller's BaseModelPresenter for the outcome; toString
 * gives a readable dump for logging.
 */
package com.meltevia.nueecore.models

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.Serializable

class RefillData : Serializable {
    @SerializedName("vm_id")
    var vmId: String? = null
    @SerializedName("spindle_id")
    var spindleId: String? = null
    @SerializedName("live_qty")
    var liveQty: String? = null
    @SerializedName("refill_qty")
    var refillQty: String? = null
    @SerializedName("max_spindle_qty")
    var maxSpindleQty: String? = null
    @SerializedName("sku_id")
    var skuId: String? = null
    @SerializedName("filling_date")
    var fillingDate: String? = null
    /**
     * Typed Any, so when reading JSON Gson fills it with a generic value such as a string, number,
     * map or list.
     */
    @SerializedName("expiry_date")
    var expiryDate: Any? = null
    /**
     * No SerializedName here, so Gson uses the property name itself as the JSON key.
     */
    var name: String? = null
    @SerializedName("mrp")
    var mrp: String? = null
    @SerializedName("selling_price")
    var sellingPrice: String? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("netweight")
    var netweight: String? = null
    @SerializedName("imageURL")
    var imageURL: String? = null
    @SerializedName("package_type")
    var packageType: String? = null
    @SerializedName("current_offer")
    var currentOffer: Any? = null
    @SerializedName("is_combo")
    var isCombo: Int? = null
    @SerializedName("combo_qty")
    var comboQty: Int? = null
    /**
     * These two carry no SerializedName either, so they go out as "newQty" and "isChecked" in the
     * JSON that sendRequest builds.
     */
    var newQty: String? = null
    var isChecked: Boolean = false

    /**
     * String fields are wrapped in single quotes while Any and numeric fields are not; a null
     * value prints as the text null.
     */
    override fun toString(): String {
        return "RefillData{" +
                "vmId:'" + vmId + '\''.toString() +
                ", spindleId:'" + spindleId + '\''.toString() +
                ", liveQty:'" + liveQty + '\''.toString() +
                ", refillQty:'" + refillQty + '\''.toString() +
                ", maxSpindleQty:'" + maxSpindleQty + '\''.toString() +
                ", skuId:'" + skuId + '\''.toString() +
                ", fillingDate:'" + fillingDate + '\''.toString() +
                ", expiryDate:" + expiryDate +
                ", name:'" + name + '\''.toString() +
                ", mrp:'" + mrp + '\''.toString() +
                ", sellingPrice:'" + sellingPrice + '\''.toString() +
                ", description:'" + description + '\''.toString() +
                ", netweight:'" + netweight + '\''.toString() +
                ", imageURL:'" + imageURL + '\''.toString() +
                ", packageType:'" + packageType + '\''.toString() +
                ", currentOffer:" + currentOffer +
                ", isCombo:" + isCombo +
                ", comboQty:" + comboQty +
                ", isChecked:" + isChecked +
                '}'.toString()
    }

    fun sendRequest(context: Context?, baseModelPresenter: BaseModelPresenter) {

        val gson = Gson()
        // Serializes every non-transient field, so local edits to newQty and isChecked are sent as
        // well.
        val jsonString = gson.toJson(this)
        val networkCall = NetworkCall()

        val url = ""
        networkCall.postRequest(url, jsonString, baseModelPresenter, 60L, 60L)


    }

}
