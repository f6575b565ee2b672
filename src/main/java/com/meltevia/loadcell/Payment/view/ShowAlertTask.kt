package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog

//This class shows the alert dialog
class ShowAlertTask(val fragment: CardFragment, private val title :String) : Runnable {

    //sets values of the dialog object
    override fun run() {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle(title)
        builder.setCancelable(false)
        builder.setPositiveButton("Yes",AlertYesListener(this))
        builder.setNegativeButton("No",AlertNoListener)

        // creates dialog instance
        fragment.alertCreate = builder.create()

        // shows the alert
        fragment.alertCreate.show()

    }
}
