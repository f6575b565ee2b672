/*
 * Declares callbacks for card payment and card deletion, with one response handler and one error
 * handler for each.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CardPresenter:BaseViewPresenter {

    fun updatePayByCardResponse(res: String?)
    fun updateDeleteCardResponse(res: String?)
    fun handleDeleteCardError()
    fun handlePayByCardError()
}
