package com.meltevia.loadcell.Payment.view.cardform

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import com.meltevia.loadcell.R

import java.util.Calendar

/**
 * The new-card form: name on card, card number, expiry month and year, CVV, a save-card check, a
 * pay button and a saved-cards button. Pay marks each invalid field and calls its listener only
 * when all of them are valid.
 */
class CardForm(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var payListener: OnPayBtnClickListner? = null
    private var savedCardsListener: OnSavedCardBtnClickListner? = null

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.card_form_view, this)
        findViewById<Button>(R.id.cf_pay).setOnClickListener { if (isValid()) payListener?.onClick(getCard()) }
        findViewById<Button>(R.id.cf_saved_cards).setOnClickListener { savedCardsListener?.onClick() }
    }

    fun setPayBtnClickListner(listener: OnPayBtnClickListner) {
        payListener = listener
    }

    fun setSavedcardsBtnClickListener(listener: OnSavedCardBtnClickListner) {
        savedCardsListener = listener
    }

    fun getCard() = Card(text(R.id.cf_name), text(R.id.cf_number), text(R.id.cf_exp_month).toIntOrNull() ?: 0,
        text(R.id.cf_exp_year).toIntOrNull() ?: 0, text(R.id.cf_cvv))

    fun getSaveCard() = findViewById<CheckBox>(R.id.cf_save_card).isChecked

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    /**
     * The number must be 12 to 19 digits passing the Luhn check, the expiry this month or later,
     * and the CVV 3 or 4 digits.
     */
    private fun isValid(): Boolean {
        val card = getCard()
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        val checks = listOf(
            Triple(R.id.cf_name, card.name.isNotEmpty(), "Enter the name on the card"),
            Triple(R.id.cf_number, card.number.matches(Regex("\\d{12,19}")) && luhn(card.number), "Invalid card number"),
            Triple(R.id.cf_exp_month, card.expMonth in 1..12, "Invalid month"),
            Triple(R.id.cf_exp_year, card.expYear > year || card.expYear == year && card.expMonth > now.get(Calendar.MONTH),
                "Card expired"),
            Triple(R.id.cf_cvv, card.cvc.matches(Regex("\\d{3,4}")), "Invalid CVV"))
        checks.forEach { (id, ok, error) -> findViewById<EditText>(id).error = if (ok) null else error }
        return checks.all { it.second }
    }

    /**
     * From the last digit, every second digit is doubled (less 9 above 9); the sum must end in 0.
     */
    private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
        val d = (c - '0') * (i % 2 + 1)
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0
}
