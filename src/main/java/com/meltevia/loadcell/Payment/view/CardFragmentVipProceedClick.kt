/*
 * Click handler for the VIP panel's proceed button: it stops timers, logs the proceed event,
 * records the choice in preferences, then opens product picking and hides the error view.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.PickProductFragment

class CardFragmentVipProceedClick(val parent: CardFragmentPaymentSuccessTask): View.OnClickListener {

    override fun onClick(v: View?) {
        val fragment = parent.fragment

        fragment.cancelTimers()
        EventLogger.addEvent(
            fragment.context!!,
            Event.JUSPAY_VIP_PROCEED_PRESSED,
            HashMap<String, String>()
        )

        // The key is the stored session_id plus "_vip_proceed", so session abc gives
        // abc_vip_proceed and the choice is kept per session.
        fragment.sp.addBoolean(fragment.sp.getString("session_id") + "_vip_proceed", true)

        (fragment.activity!! as MainActivity).fragmentReplace(PickProductFragment())
        (fragment.activity!! as MainActivity).hideError()
    }
}
