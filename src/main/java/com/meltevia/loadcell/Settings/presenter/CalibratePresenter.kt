/*
 * A callback pair for a calibration request: the raw response string, or an error message.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

interface CalibratePresenter : BaseViewPresenter {
    fun updateCalibrateResponse(res: String?)
    fun handleCalibrateError(s:String)
}
