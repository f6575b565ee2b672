/*
 * Declares callbacks for two operations; only the check pair carries a nullable response and an
 * error message.
 */
package com.meltevia.loadcell.Door.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface DoorOpenPresenter : BaseViewPresenter {
    fun updateDoorOpenResponse(response: String)

    fun handleOpenDoorError()

    fun updateCheckDoorResponse(res: String?)

    fun handleCheckDoorError(message: String)

    fun handleNetworkError()

}
