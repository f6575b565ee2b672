/*
 * Binds each refill row to the fragment's stored RefillItem and writes the user's edits back to
 * it. Rows are looked up in fragment.map by a "tray_id,sku_id" key, and the number picker and
 * checkbox write back into that same stored object. The checkbox also changes fragment.checkCount.
 * The submit button is enabled only while checkCount equals the number of fragment items. The map
 * must already hold an entry for every item the adapter shows.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

internal class RefillSlotPopulationListener(fragment: RefillSlotFragment) : PopulationListener<RefillItem> {
    private val fragment:RefillSlotFragment
    init {
        this.fragment=fragment
    }
    override fun populateFrom(itemView: View, position: Int, item: RefillItem, views: Array<View?>?){
        // Builds the map key from the tray and SKU ids, so tray 3 with SKU 17 gives "3,17".
        val key=item.tray_id.toString()+","+item.sku_id.toString()
        // getValue throws NoSuchElementException when the key is absent, so the fragment must fill
        // its map before rows are bound.
        val storedItem:RefillItem = fragment.map.getValue(key)
        (views!![0] as TextView).text = storedItem.tray_id.toString()
        (views[1] as TextView).text = storedItem.sku_name
        (views[3] as NumberPicker).value = storedItem.quantity_on_tray
        (views[3] as NumberPicker).setValueChangedListener(object : ValueChangedListener {
            override fun valueChanged(value: Int, action: ActionEnum) {
                (views[3] as NumberPicker).value = value
                storedItem.quantity_on_tray = value
                // Puts the edited object back under the same key so the map keeps the quantity
                // after the row is rebound.
                fragment.map[key] = storedItem
            }
        })

        (views[4] as TextView).text = storedItem.sku_id.toString()
        // Drops the listener of the item this row showed before, so setting the state does not reach it.
        (views[5] as CheckBox).setOnCheckedChangeListener(null)
        (views[5] as CheckBox).isChecked = storedItem.check_enabled
        (views[5] as CheckBox).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            // Each toggle updates both the stored flag and the shared count, so the count stays in
            // step with the checked rows only if every check goes through this listener.
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean){
                storedItem.check_enabled = isChecked
                fragment.map[key] = storedItem
                if (isChecked) {
                    fragment.checkCount++
                } else {
                    fragment.checkCount--
                }
                // With 4 items, the fourth check makes the count 4 and enables submit. Unchecking
                // one brings it to 3 and disables it again.
                if (fragment.checkCount == fragment.items!!.size) {
                    fragment.requireView().findViewById<CircularProgressButton>(R.id.submit).isEnabled=true
                    fragment.requireView().findViewById<CircularProgressButton>(R.id.submit).background=fragment.resources.getDrawable(R.drawable.button_border_green,null)
                    fragment.requireView().findViewById<CircularProgressButton>(R.id.submit).setTextColor(
                        fragment.resources.getColor(R.color.black))
                } else {
                    // This branch changes only the enabled state and the border, and leaves the
                    // text colour as it was.
                    fragment.requireView().findViewById<CircularProgressButton>(R.id.submit).isEnabled=false
                    fragment.requireView().findViewById<CircularProgressButton>(R.id.submit).background=fragment.resources.getDrawable(R.drawable.button_border_grey,null)
                }
            }
        })


    }
    override fun onRowCreate(views: Array<View?>?){

    }
    override fun itemClick(position: Int, mView: View) {

    }


}
