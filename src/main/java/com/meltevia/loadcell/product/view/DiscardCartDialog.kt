package com.meltevia.loadcell.product.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Utils.EventLogger

/**
 * Asks before the product list is left with items in the cart. Discarding goes back to the phone
 * screen, which clears the saved selection; Cancel keeps the cart.
 */
class DiscardCartDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle("Discard cart?")
            .setMessage("The items in your cart will be removed.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Discard") { _, _ ->
                EventLogger.addEvent(context!!, Event.PRODUCTS_BACK_PRESSED, HashMap())
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
            .create()
    }
}
