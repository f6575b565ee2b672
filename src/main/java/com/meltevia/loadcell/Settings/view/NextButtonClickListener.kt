package com.meltevia.loadcell.Settings.view

import android.view.View

import com.meltevia.loadcell.MainActivity

/**
 * While a door is open, Next checks that it has been closed; otherwise it moves on to the refill
 * entry.
 */
internal class NextButtonClickListener(private val fragment: SettingsDoorFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.isDoorSelected) {
            fragment.doorOpenModel.checkDoorOpen()
        } else {
            (fragment.requireActivity() as MainActivity).fragmentReplace(RefillSlotFragment())
        }
    }
}
