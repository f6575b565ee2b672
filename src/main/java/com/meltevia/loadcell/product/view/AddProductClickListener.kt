/*
 * Handles the first tap that puts one unit of a product into the cart. It restarts the fragment's
 * inactivity countdown, adds the amounts shown on the card to the fragment's invoice and MRP
 * totals, bumps the cart count and swaps the add button for a quantity picker set to one. It then
 * redraws the price, description and MRP for the new quantity, using the same rules
 * NumberPickerValueListener applies to later changes. The amounts added are read from the card
 * text as it stood before this tap, so the card must already show the price for quantity zero.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.Toast
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R

internal class AddProductClickListener(private val adapter: ProductListFragment.ProductAdapter, private val item: ProductItem,
                                       private val holder: ProductListFragment.ProductAdapter.ItemViewHolder, private val offer: Offers?) : View.OnClickListener {
    override fun onClick(v: View) {
        Log.d("add product", "restart timer")
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
        // A product with quantity zero is not added, and selectedQuantity keeps its old value for
        // the redraw below.
        if (item.quantity != 0) {
            item.selectedQuantity = 1
            // The currency prefix is stripped and the rest parsed as a Double, so a card showing
            // the prefix and "45.00" adds 45.0; text that does not parse throws
            // NumberFormatException.
            adapter.fragment.invoiceAmount = adapter.fragment.invoiceAmount + holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
            // A hidden MRP carries the prefix plus a formatted zero, so it adds nothing here.
            adapter.fragment.totalBill = adapter.fragment.totalBill + holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()

            adapter.fragment.cartCount = adapter.fragment.cartCount + 1
            adapter.fragment.cartItemCheck()
            holder.units_add.visibility = View.GONE
            holder.units_number.visibility = View.VISIBLE
            holder.units_number.value = 1
        } else
            Toast.makeText(adapter.context, "The product ${item.name} is empty", Toast.LENGTH_SHORT).show()
        // The offer price applies while the count is below allowedQty: with allowedQty 3 and a
        // count of 1 the offer price shows, but with allowedQty 1 the selling price shows.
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
        // The MRP is hidden only when it equals the selling price and no offer price applies. Its
        // text is then set to a zero amount so later additions from the card add nothing to
        // totalBill.
        if (item.mrp == item.selling_price && (offer == null || item.selectedQuantity >= offer.allowedQty)) {
            holder.mrp.visibility = View.GONE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(0L)
        } else {
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.mrp)
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }
    }
}
