package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog

//This class shows the alert dialog
class CardDeleteAlertTask(val fragment: CardFragment, private val title :String, val cardToken: String) : Runnable {

    //sets values of the dialog object
    override fun run() {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle(title)
        builder.setCancelable(false)
        builder.setPositiveButton("Yes",CardDeleteYesListener(this))
        builder.setNegativeButton("No",CardDeleteNoListener)

        // creates dialog instance
        fragment.alertCreate = builder.create()

        // shows the alert
        fragment.alertCreate.show()

    }
}
