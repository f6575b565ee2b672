package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.meltevia.loadcell.R

/**
 * The LazyPay permission dialog: one line of text and an Allow button. The caller's listener says
 * what Allow does, and closes the dialog with hideDialog().
 */
class aar_lp_dialog private constructor(activity: Activity) {

    private val view = View.inflate(activity, R.layout.aar_lp_dialog, null)
    private val dialog = AlertDialog.Builder(activity).setView(view).create()

    companion object {
        fun builder(activity: Activity) = aar_lp_dialog(activity)
    }

    fun setIsCancellable(cancellable: Boolean) = dialog.setCancelable(cancellable)

    fun setBodyText(text: String) {
        view.findViewById<TextView>(R.id.lp_dialog_body).text = text
    }

    fun setOnClickListener(listener: () -> Unit) = view.findViewById<Button>(R.id.lp_dialog_ok).setOnClickListener { listener() }

    fun hideDialog() = dialog.dismiss()

    fun show() = dialog.show()
}
