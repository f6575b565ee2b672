/*
 * Presenter contract that receives product list results as a nullable string, or a separate
 * network-failure callback.
 */
package com.meltevia.loadcell.product.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface ProductPresenter : BaseViewPresenter {

    fun updateProductList(res : String?)

    fun handleNetworkError()
}
