/*
 * Binds each saved-card row, reading views by position: radio, masked number, name, brand logo,
 * security-code field, delete icon. Card details come from the fragment's map, keyed by card
 * number. Taps and typing go to CardFragmentCardSelectClick, CardFragmentCardDeleteClick and
 * CardFragmentSecurityCodeWatcher, each handed this listener so they can reach the fragment.
 */
package com.meltevia.loadcell.Payment.view

import android.support.design.widget.TextInputEditText
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.Cards
import com.meltevia.loadcell.R

//This class sets values to the each row list of all the saved cards
class CardAdapterListener(val fragment: CardFragment) : PopulationListener<Cards> {

    override fun onRowCreate(views: Array<out View>?) {

    }

    override fun itemClick(position: Int, view: View) {
    }


    override fun populateFrom(view: View, position: Int, item: Cards, views: Array<out View>?) {

        val map= fragment.map
        // getValue throws NoSuchElementException when the map has no entry for this number, so the
        // map must be filled before rows bind.
        val cardDetails = map.getValue(item.card_number!!)
        views!!

        (views[0] as RadioButton).isChecked = cardDetails.selected!!

        // Keeps the first and last four characters; 4111111111111111 shows as 4111 - **** ****
        // **** - 1111, and a number shorter than four throws.
        val string1 = cardDetails.card_number?.substring(0,4)
        val string2 = cardDetails.card_number?.let { it.substring(it.length-4,it.length) }
        val separator = " - **** **** **** - "
        val numberOnCard = StringBuilder().append(string1).append(separator).append(string2)
        (views[1] as TextView).text = numberOnCard.toString()
        (views[2] as TextView).text = cardDetails.name_on_card

        // Case-sensitive checks run in this order and the first match wins; anything unmatched
        // gets the Sodexo logo, and a null brand throws at !!.
        when {
            cardDetails.card_brand?.contains("MASTER")!! -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_mastercard, null))
            cardDetails.card_brand?.contains("MAESTRO")!! -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_maestro, null))
            cardDetails.card_brand?.contains("VISA")!! -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_visa, null))
            cardDetails.card_brand?.contains("rupay")!! -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_rupay, null))
            cardDetails.card_brand?.contains("AMEX")!! || cardDetails.card_brand?.contains("AMERICAN")!! -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_american_express, null))
            else -> (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(R.drawable.ic_sodexo, null))

        }

        (views[0] as RadioButton).setOnClickListener(CardFragmentCardSelectClick(this,cardDetails,views))
        view.setOnClickListener(CardFragmentCardSelectClick(this,cardDetails,views))


        // Only the fragment's last selected card, while its selected flag is still set, opens the
        // code field and keyboard; every other row is reset because row views are reused.
        if(cardDetails.card_number == fragment.lastSelected && cardDetails.selected!!){
            (views[0] as RadioButton).isChecked = true
            (views[4] as TextInputEditText).visibility = View.VISIBLE
            (views[4] as TextInputEditText).requestFocus()
            fragment.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
        }else{
            (views[0] as RadioButton).isChecked = false
            (views[4] as TextInputEditText).visibility = View.GONE
        }

        // A rebound row first drops the watcher of the card it showed before.
        (views[4].tag as? TextWatcher)?.let { (views[4] as TextInputEditText).removeTextChangedListener(it) }
        (views[4] as TextInputEditText).addTextChangedListener(CardFragmentSecurityCodeWatcher(this,views,cardDetails,item).also { views[4].tag = it })

        (views[5] as ImageView).setOnClickListener(CardFragmentCardDeleteClick(this,cardDetails))

    }




}
