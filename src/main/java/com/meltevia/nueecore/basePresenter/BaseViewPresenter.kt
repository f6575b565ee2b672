package com.meltevia.nueecore.basePresenter

/**
 *
 * The Interface BaseViewPresenter is used for
 * Showing and Removing Progress Dialog also it shows messages or Alert Dialogs.
 *
 */
interface BaseViewPresenter {
    /**
     * Used to show the Progress.
     * isCancelable -weather the progreess is cancellable or not
     */
    fun showProgress(isCancelable: Boolean)

    /**
     * Used to remove the Progress.
     */
    fun removeProgress()

    /**
     * Used to show Alert dialog with only ok button
     * title- title of the message dialog
     * msg- message that needs to be shown
     * jsonResponse- the response the message belongs to
     * isSuccess- weather to show success message or error message.
     */
    fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean)
}
