/*
 * Reacts to each quantity-picker change on a product card. It restarts the inactivity countdown,
 * moves the fragment's cart count, invoice and MRP totals by one unit, stores the new count on the
 * item and redraws the card. Increments add the price and MRP shown on the card, so they charge
 * the rate in force before the change. Decrements subtract the offer or selling price, chosen from
 * the count still stored on the item. At zero the add button returns, and the next add goes
 * through AddProductClickListener.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.util.Log
import android.view.View
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener

internal class NumberPickerValueListener(private val adapter: ProductListFragment.ProductAdapter, private val holder: ProductListFragment.ProductAdapter.ItemViewHolder,
                                         private val offer: Offers?, private val item: ProductItem) : ValueChangedListener {


    override fun valueChanged(value: Int, action: ActionEnum) {
        Log.d("numberpicker", "restart timer")
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
        holder. units_number.value = value
        if (action === ActionEnum.INCREMENT) {
            adapter.fragment.cartCount = adapter.fragment.cartCount + 1
            adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount + holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
            adapter.fragment.totalBill = adapter.fragment.totalBill + holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
        } else if (action === ActionEnum.DECREMENT) {
            adapter.fragment.cartCount = adapter.fragment.cartCount - 1
            // The comparison uses the count before the change. For example, with allowedQty 2 both
            // units were added at the offer price, since the card showed it at counts 0 and 1.
            // Going from 2 to 1 gives 2 <= 2 and subtracts the offer price. A third unit was added
            // at the selling price, so going from 3 to 2 gives 3 <= 2, which is false, and
            // subtracts the selling price.
            if (offer != null && offer.allowedQty > 0 && item.selectedQuantity <= offer.allowedQty)
                adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount - item.offer_price
            else
                adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount - item.selling_price
            // Takes back the MRP this unit added: none when the MRP was hidden at the new count
            // (equal to the selling price, no offer price left), else the MRP.
            adapter.fragment.totalBill = adapter.fragment.totalBill - (if (item.mrp == item.selling_price && (offer == null || value >= offer.allowedQty)) 0.0 else item.mrp)
        }
        // The count is stored only after the totals change, so the decrement branch above still
        // sees the old value.
        item.selectedQuantity = value
        if (holder.units_number.value == 0) {
            holder.units_add.visibility = View.VISIBLE
            holder.units_number.visibility = View.GONE
        }
        // The card is redrawn for the new count, so the next increment reads the rate that applies
        // to the next unit.
        if (offer != null && offer.allowedQty > 0 && item.selectedQuantity < offer.allowedQty) {
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.offer_price)
        } else {
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.selling_price)
        }
        // Offer description takes precedence while below the allowed offer quantity
        if (offer != null && item.selectedQuantity < offer.allowedQty && offer.desc.isNotEmpty() && offer.desc != "null") {
            holder.product_card_rl.background = adapter.fragment.resources.getDrawable(R.drawable.button_border_green, null)
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = offer.desc
        } else if ((offer == null || item.selectedQuantity >= offer.allowedQty) && item.offer_desc.isNotEmpty() && item.offer_desc != "null") {
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white, null))
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = item.offer_desc
        } else {
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white, null))
            holder.desc.visibility = View.GONE
        }

        // Setting a zero MRP text keeps later increments from adding anything to totalBill.
        if (item.mrp == item.selling_price && (offer == null || item.selectedQuantity >= offer.allowedQty)) {
            holder.mrp.visibility = View.GONE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(0L)
        } else {
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.mrp)
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }
        // Runs last so it sees the updated count and totals.
        adapter.fragment.cartItemCheck()
    }
}
