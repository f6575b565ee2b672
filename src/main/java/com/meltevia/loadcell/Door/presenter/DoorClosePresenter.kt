/*
 * One callback takes a response String, and the network-error callback takes nothing.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface DoorClosePresenter : BaseViewPresenter {
    fun updateDoorCloseResponse(res: String)
    fun handleNetworkError()
}
