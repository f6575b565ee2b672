/*
 * Both error callbacks receive a nullable message, and the payment response may also be null.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface ItemBillingPresenter : BaseViewPresenter {
    fun updateGetSale(response: String)
    fun updatePaymentDebit(res: String?)

    fun handlePaymentError(message: String?)

    fun handleNetworkError(message: String?)

}
