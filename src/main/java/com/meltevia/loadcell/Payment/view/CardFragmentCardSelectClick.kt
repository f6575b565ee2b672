/*
 * Click handler that selects a saved card: it marks the card selected, stores it in the fragment's
 * map, checks its radio button, shows and focuses the security-code field, forces the keyboard up
 * and redraws the list.
 */
package com.meltevia.loadcell.Payment.view

import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import com.meltevia.loadcell.Pojos.Cards

class CardFragmentCardSelectClick(val parent: CardAdapterListener, val card: Cards, val views: Array<out View>) : View.OnClickListener {

    override fun onClick(v: View) {
        card.selected = true
        // A null card number becomes the key "null".
        parent.fragment.map.put(card.card_number.toString(), card)
        parent.fragment.lastSelected = card.card_number.toString()
        (views[0] as RadioButton).isChecked = true
        (views[4] as TextInputEditText).visibility = View.VISIBLE
        (views[4] as TextInputEditText).requestFocus()
        parent.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        parent.fragment.adapter!!.notifyDataSetChanged()
    }
}
