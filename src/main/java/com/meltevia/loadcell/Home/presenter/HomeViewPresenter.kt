/*
 * Adds updateMydata, the callback HomeModel invokes after a response.
 */
package com.meltevia.loadcell.Home.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface HomeViewPresenter : BaseViewPresenter {
    fun updateMydata()
}
