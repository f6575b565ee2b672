/*
 * Counts down the not-found screen and does nothing on each tick. On finish, it logs a
 * PRODUCT_ERROR event, replaces the screen with a new SetupFragment and hides the error display.
 */
package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger

class ProductNotFoundTimer internal constructor(private val outer: ProductNotFoundRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        // A detached fragment has no activity, so the casts and calls below are skipped rather
        // than failing on null.
        if(  outer.fragment.activity != null) {
            EventLogger.addEvent(outer.fragment.context!!, Event.PRODUCT_ERROR, hashMapOf())
            (outer.fragment.activity!! as MainActivity).fragmentReplace(SetupFragment())
            (outer.fragment.activity!! as MainActivity).hideError()
        }
    }
}
