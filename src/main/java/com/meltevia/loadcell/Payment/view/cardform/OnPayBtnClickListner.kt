package com.meltevia.loadcell.Payment.view.cardform

/**
 * Called by CardForm's pay button once every field is valid.
 */
interface OnPayBtnClickListner {
    fun onClick(card: Card)
}
