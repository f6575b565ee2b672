/*
 * Callbacks in update/handle pairs for four operations: Pi update, camera Pi update, and the
 * status of each. The update method takes the raw response and the handle method a message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface PiUpdatePresenter : BaseViewPresenter {
    fun updatePiUpdate(res: String?)
    fun handlePiUpdate(s:String)
    fun updateCameraPiUpdate(res: String?)
    fun handleCameraPiUpdate(s:String)
    fun updateCameraPiUpdateStatus(res: String?)
    fun handleCameraPiUpdateStatus(s:String)
    fun updatePiUpdateStatus(res: String?)
    fun handlePiUpdateStatus(s:String)
}
