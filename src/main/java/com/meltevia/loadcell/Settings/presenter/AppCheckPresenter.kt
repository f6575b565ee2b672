/*
 * Callbacks a view implements to receive app-version, image-URL-list and upgrade results as raw
 * strings, each with a failure handler.
 */
package com.meltevia.loadcell.Settings.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

import org.json.JSONException

interface AppCheckPresenter : BaseViewPresenter {
    fun updateSetAppVersion(res: String?)
    fun handleSetAppVersion(s: String)
    fun updateGetImageUrlListResponse(res: String?)
    fun handleGetImageUrlListError()
    @Throws(JSONException::class)
    fun updateAppUpgrade(res: String?)
    fun handleAppUpgrade(s: String)
}
