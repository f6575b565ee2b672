package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Pojos.Cards
import kotlin.jvm.internal.Ref

/**
 * Records the token of the card pending deletion, then asks for confirmation.
 */
class CardFragmentCardDeleteClick(val parent: CardAdapterListener, val card: Ref.ObjectRef<Cards>) : View.OnClickListener {

    override fun onClick(v: View) {
        // Set before the alert so the confirmation handler can read it.
        parent.fragment.cardDelete = card.element.card_token.toString()
        parent.fragment.showCardDeleteAlert("Are you sure you want to delete the card?", card.element.card_token.toString())
    }
}
