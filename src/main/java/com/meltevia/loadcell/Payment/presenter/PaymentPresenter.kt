/*
 * Declares callbacks for payment screens: stored cards, sending payments, pending amounts, and
 * LazyPay and Ola eligibility, linking, debit and initiation.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException

interface PaymentPresenter:BaseViewPresenter {

    @Throws(JSONException::class)
    fun updateGetStoredCards(res: String?)
    fun updateSendPaymentResponse(res: String)
    @Throws(JSONException::class)
    fun updatePendingAmtResponse(res: String)
    fun handleNetworkError()
    @Throws(JSONException::class)
    fun updateLpEligibilty(res: String)
    @Throws(JSONException::class)
    fun updateOlaEligibility(res: String?)
    fun updateOlaLink(res: Boolean)
    fun updateOlaDebit(res: String?)
    fun updateLpInitiate(res: String?)
}
