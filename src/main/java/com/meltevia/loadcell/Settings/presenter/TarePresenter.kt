/*
 * Callbacks delivering the raw responses of a tare and a tare-all request, with one error handler
 * taking a message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface TarePresenter : BaseViewPresenter {
    fun updateTareResponse(res: String?)
    fun handleTareError(s:String)
    fun updateTareAllResponse(res: String?)
}
