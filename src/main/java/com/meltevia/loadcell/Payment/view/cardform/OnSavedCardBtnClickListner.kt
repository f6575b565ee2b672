package com.meltevia.loadcell.Payment.view.cardform

/**
 * Called by CardForm's saved-cards button.
 */
interface OnSavedCardBtnClickListner {
    fun onClick()
}
