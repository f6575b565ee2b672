/*
 * Callbacks the setup screen implements so that SetupModel can deliver each call's response, or
 * its failure, back to the view layer.
 */
package com.meltevia.loadcell.Setup.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface SetupPresenter:BaseViewPresenter{

    fun updateMachineId(res: Any)
    fun handleNetworkError(o: String?)
    fun updateStatusCapture()
    fun updateStopCam()
    fun updatePiVerCheck(res: String?)
    fun updateCameraPiVerCheck(res: String?)
    fun handlePiVerCheckError()
    fun handleCameraPiVerCheckError()
    fun updateGetCameraIp(res: String?)
    fun handleGetCameraIpError()
}
