/*
 * Callbacks come in pairs: each method takes a response String, and its matching error method
 * takes no arguments.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface DoorActionPresenter : BaseViewPresenter {
    fun updateDoorDisable(response: String)
    fun handleDoorDisableError()

    fun updateDoorEnable(response: String)
    fun handleDoorEnableError()

    fun handleNetworkError()

}
