/*
 * Callbacks through which BannerModel delivers banner response text or a failure.
 */
package com.meltevia.loadcell.Banner.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface BannerPresenter : BaseViewPresenter {

    fun updateGetBannerResponse(response: String)

    fun handleGetBannerError()

}
