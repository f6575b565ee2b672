/*
 * Callbacks in response/error pairs for a door check, a refill start, a refill status and an image
 * URL list, plus a separate network-error handler.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface RefillSlotPresenter : BaseViewPresenter {
    fun updateCheckDoorResponse(res: String?)
    fun handleCheckDoorError(s:String)
    fun updateStartRefillResponse(res:String?)
    fun handleStartRefillError(s: String)
    fun updateRefillStatusResponse(res:String?)
    fun handleRefillStatusError(s: String)
    fun updateGetImageUrlListResponse(res: String?)
    fun handleGetImageUrlListError()
    fun handleNetworkError()
}
