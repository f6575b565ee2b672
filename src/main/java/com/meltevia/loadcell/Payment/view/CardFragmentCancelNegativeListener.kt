/*
 * Handles the dialog's Cancel button by only hiding the fragment's navigation, without stopping
 * timers or leaving the card screen.
 */
package com.meltevia.loadcell.Payment.view

import com.shashank.sony.fancydialoglib.FancyAlertDialogListener

class CardFragmentCancelNegativeListener (val parent: CardFragmentInitVariablesClick): FancyAlertDialogListener {

    override fun OnClick() {
        parent.fragment.hideNavigation()
    }
}
