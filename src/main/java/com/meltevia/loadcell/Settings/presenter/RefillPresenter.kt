/*
 * Callbacks in update/handle pairs for a door check, a refill, a capture ping and an SKU update;
 * only the door-check and refill responses may be null.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface RefillPresenter : BaseViewPresenter {
    fun updateCheckDoorResponse(res: String?)
    fun handleCheckDoorError(s:String)
    fun updateRefillResponse(res:String?)
    fun handleRefillError(s: String)
    fun updatePingCapture(res:String)
    fun handlePingCaptureError(s: String)
    fun updateSkuResponse(s:String)
    fun handleUpdateSkuError(s: String)
}
