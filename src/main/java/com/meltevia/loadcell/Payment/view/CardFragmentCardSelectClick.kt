package com.meltevia.loadcell.Payment.view

import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RadioButton
import com.meltevia.loadcell.Pojos.Cards
import kotlin.jvm.internal.Ref

/**
 * Selects a saved card. It stores the card in the fragment map under its card number text and
 * reveals views[4], the field the security-code watcher reads.
 */
class CardFragmentPopulateClickOne(val parent: CardAdapterListener, val card: Ref.ObjectRef<Cards>, val views: Array<out View>) : View.OnClickListener {

    override fun onClick(v: View) {
        card.element.selected = true
        parent.fragment.map.put(card.element.card_number.toString(), card.element)
        parent.fragment.lastSelected = card.element.card_number.toString()
        (views[0] as RadioButton).isChecked = true
        (views[4] as TextInputEditText).visibility = View.VISIBLE
        (views[4] as TextInputEditText).requestFocus()
        parent.fragment.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // Called after map and lastSelected are updated so the rebind sees the new selection.
        parent.fragment.adapter!!.notifyDataSetChanged()
    }
}
