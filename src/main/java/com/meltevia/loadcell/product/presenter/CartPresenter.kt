/*
 * Presenter contract that receives cart results as a nullable string, or a separate cart-failure
 * callback.
 */
package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CartPresenter : BaseViewPresenter {

    fun updateCartData(res: String?)

    fun handleCartError()

}
