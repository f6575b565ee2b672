/*
 * Declares the callbacks a scan-card presenter receives: raw response strings for eligibility,
 * initiation and card read, plus error hooks.
 */
package com.meltevia.loadcell.ScanCard.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface ScanCardPresenter : BaseViewPresenter {
    fun updateQwikcilverEligibility(response: String)
    fun handleQwikcilverEligibilityError()
    fun updateQwikcilverInitiate(response: String)
    fun updateQwikcilverCardRead(response: String)
    fun handleQwikcilverCardReadError()
}
