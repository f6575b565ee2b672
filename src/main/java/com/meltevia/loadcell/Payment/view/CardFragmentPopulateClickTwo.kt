package com.meltevia.loadcell.Payment.view

import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import com.meltevia.loadcell.Pojos.Cards
import kotlin.jvm.internal.Ref

/**
 * Same as CardFragmentPopulateClickOne: it selects the card, records it under its number text, and
 * reveals views[4] for the security code.
 */
class CardFragmentPopulateClickTwo(val parent: CardAdapterListener, val card: Ref.ObjectRef<Cards>, val views: Array<out View>) : View.OnClickListener {

    override fun onClick(v: View) {
        card.element.selected = true
        parent.fragment.map.put(card.element.card_number.toString(), card.element)
        parent.fragment.lastSelected = card.element.card_number.toString()
        (views[0] as RadioButton).isChecked = true
        (views[4] as TextInputEditText).visibility = View.VISIBLE
        (views[4] as TextInputEditText).requestFocus()
        parent.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // Called last so rebinding reflects the updated map and lastSelected.
        parent.fragment.adapter!!.notifyDataSetChanged()
    }
}
