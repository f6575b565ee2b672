/*
 * Handles Yes on the alert built by ShowAlertTask: stops the card screen's timers, then swaps the
 * screen for PaymentList.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface

import com.meltevia.loadcell.MainActivity

class AlertYesListener(val owner: ShowAlertTask) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        owner.fragment.cancelTimers()
        (owner.fragment.activity!! as MainActivity).fragmentReplace(PaymentList())
    }
}
