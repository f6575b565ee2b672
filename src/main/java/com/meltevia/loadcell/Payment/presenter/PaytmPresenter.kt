/*
 * Declares callbacks for QR, UPI QR, UPI status and refund, wallet OTP, validation and consult,
 * and a general status check. Each response callback is paired with its own error handler.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface PaytmPresenter:BaseViewPresenter {

    fun updateQr(res: String?)
    fun handleQrError(s: String)
    fun getUpiQRResponse(res: String?)
    fun handlUpiQRError(s: String)
    fun getUpiStatus(res: String?)
    fun handleUpiStatusError(s: String)
    fun getUpiRefundResponse(res: String?)
    fun handleUpiRefundError(res: String?)
    fun handleWalletOtpError(s: String?)
    /**
     * The three wallet response handlers declare JSONException so that Java callers must handle
     * it, while their error counterparts do not.
     */
    @Throws(JSONException::class)
    fun getWalletOtpResponse(res: String?)
    @Throws(JSONException::class)
    fun getValidateOtpResponse(res: String?)
    fun handleWalletValidateError(s: String?)
    @Throws(JSONException::class)
    fun getConsultResponse(res: String?)
    fun handleWalletConsultError(s: String?)
    fun updateStatus(res: String?)
    fun handleStatusError(s: String)
}
