/*
 * Callbacks delivering the raw responses of a weight request and an all-weights request, with one
 * error handler taking a message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface GetWeightPresenter : BaseViewPresenter {
    fun updateGetWeightResponse(res: String?)
    fun handleGetWeightError(s:String)
    fun updateGetAllWeightResponse(res: String?)
}
