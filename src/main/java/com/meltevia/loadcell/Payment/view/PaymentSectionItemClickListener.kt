/*
 * Handles a tap on one row of payment options. For an enabled option it records the row in the
 * PaymentList, moves the radio check to this row and reports the choice through selectedPayment.
 * For a disabled option it shows a toast.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import com.meltevia.loadcell.R

class PaymentSectionItemClickListener(
    private val section:PaymentList.PaymentSection,
    private val position:Int,
    private val payment:PaymentList.Payment,
    private val itemHolder:PaymentList.ItemViewHolder):View.OnClickListener{
    override fun onClick(v: View?) {
        try {
            // The index and name are recorded only for an enabled payment, so a disabled choice
            // never becomes the current selection.
            if(payment.enabled){
                section.list.index = position
                section.list.selectedpay = payment.paymentName
                val rb = itemHolder.rootView.findViewById<RadioButton>(R.id.rb)
                // Only one radio button stays checked, and this is done by hand. The button held
                // in lastCheckedRB is cleared before this row's button takes its place.
                section.list.lastCheckedRB?.isChecked = false
                section.list.lastCheckedRB = rb
                rb.isChecked = true
                section.list.selectedPayment(payment.paymentName)
            }else
                Toast.makeText(section.list.context,"You are not eligible to use ${payment.paymentName}",Toast.LENGTH_LONG).show()


            // This runs on both branches, so the list rebinds its rows after every tap.
            section.list.adapter!!.notifyDataSetChanged()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
