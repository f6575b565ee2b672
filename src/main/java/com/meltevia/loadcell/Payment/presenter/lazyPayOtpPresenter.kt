/*
 * Receives lazyPayOtpModel results, either the raw validation body or a network error.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface lazyPayOtpPresenter : BaseViewPresenter {

    fun updateLpValidate(res: String?)

    fun handleNetworkError()
}
