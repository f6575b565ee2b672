/*
 * Click handler for a card's delete control: it records the card token on the fragment as the
 * pending delete, then asks the user to confirm.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Pojos.Cards

class CardFragmentCardDeleteClick(val parent: CardAdapterListener, val card: Cards) : View.OnClickListener {

    override fun onClick(v: View) {
        parent.fragment.cardDelete = card.card_token.toString()
        parent.fragment.showCardDeleteAlert("Are you sure you want to delete the card?", card.card_token.toString())
    }
}
