/*
 * Click handler that does nothing; any dismissal is left to the dialog.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface

object DeleteErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
