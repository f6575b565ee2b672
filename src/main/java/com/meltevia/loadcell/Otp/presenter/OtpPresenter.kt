/*
 * Lists the callbacks a view implements to receive OTP, IVR, access-code, MPIN, refill-OTP and
 * tray-check results, with a matching no-argument error handler for each.
 */
package com.meltevia.loadcell.Otp.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

import org.json.JSONException
import org.json.JSONObject

interface OtpPresenter : BaseViewPresenter {
    @Throws(JSONException::class)
    fun updateIvrOtpResponse(res: JSONObject)
    fun updateOtpResponse(response: JSONObject)
    fun updateGetAccessCodeData(response: JSONObject)
    fun updateSubmitMPINResponse(response: JSONObject)
    @Throws(JSONException::class)
    fun updateRefillOtpResponse(response: JSONObject)
    fun updateMPINOtpResponse(response: JSONObject)
    /**
     * Unlike the other success callbacks, this one receives a nullable raw string rather than a
     * JSONObject.
     */
    @Throws(JSONException::class)
    fun updateCheckTrays(response: String?)



    fun handleAccessCodeDataError()
    fun handleIvrError()
    fun handleOtpError()
    fun handleSubmitMPINError()
    fun handleRefillOtpError()
    fun handleMPINOtpError()
    fun handleCheckTrayError()




}
