// Stand-in for the travijuu NumberPicker library (not served by the registry): only the members this app calls.
package com.travijuu.numberpicker.library

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener

/** − value +: each button steps the value within min..max and reports it to the listener. */
class NumberPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var min = 0
    var max = Int.MAX_VALUE
    private val display = TextView(context)
    private var listener: ValueChangedListener? = null

    /** Setting the value only shows it; the listener hears of button presses only. */
    var value = 0
        set(value) {
            field = value
            display.text = value.toString()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        display.gravity = Gravity.CENTER
        display.minEms = 2
        display.setTextColor(Color.BLACK)
        addView(stepButton("-", -1, ActionEnum.DECREMENT))
        addView(display)
        addView(stepButton("+", 1, ActionEnum.INCREMENT))
        value = 0
    }

    fun setValueChangedListener(listener: ValueChangedListener) {
        this.listener = listener
    }

    private fun stepButton(label: String, step: Int, action: ActionEnum) = Button(context).apply {
        text = label
        setOnClickListener {
            val next = value + step
            if (next in min..max) {
                value = next
                listener?.valueChanged(next, action)
            }
        }
    }
}
