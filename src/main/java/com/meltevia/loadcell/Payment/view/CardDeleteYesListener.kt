/*
 * On Yes, asks the fragment's card model to delete the card identified by the alert's token.
 */
package com.meltevia.loadcell.Payment.view

import android.content.DialogInterface

class CardDeleteYesListener(val owner: CardDeleteAlertTask) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

        owner.fragment.cardModel.deleteCard(owner.cardToken)

    }
}
