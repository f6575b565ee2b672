package com.meltevia.loadcell.Payment.view

import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.meltevia.loadcell.Pojos.Cards

class CardFragmentSecurityCodeWatcher(val parent: CardAdapterListener, val views: Array<out View>, val card: Cards, val item: Cards) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Only an exact length of 3 stores; a fourth character does not, and deleting back to three
     * stores again.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // store the security code once all three digits are entered
        if ((views[4] as TextInputEditText).text!!.length == 3) {
            card.card_security_code = (views[4] as TextInputEditText).text.toString()
            // The key comes from item, not card, and the !! throws if its number is null.
            parent.fragment.map.put(item.card_number!!, card)
        }
    }
}
