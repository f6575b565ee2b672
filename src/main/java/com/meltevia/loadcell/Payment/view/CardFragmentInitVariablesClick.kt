/*
 * Click handler that opens a confirm dialog asking whether to cancel the payment; the dialog
 * cannot be dismissed by tapping outside it. Yes goes to the positive listener, which leaves the
 * payment, and Cancel goes to the negative one, which only hides navigation.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.meltevia.loadcell.R
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon

class CardFragmentInitVariablesClick(val fragment: CardFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast needs an attached fragment; a null activity makes it throw.
        FancyAlertDialog.Builder(fragment.activity as Activity)
            .setTitle("Cancel Payment?")
            .setMessage("Are you sure you want to cancel this payment?")
            .setNegativeBtnText("Cancel")
            .setPositiveBtnBackground(Color.parseColor("#3C2562"))
            .setPositiveBtnText("Yes")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setIcon(R.drawable.error, Icon.Visible)

            .setBackgroundColor(Color.parseColor("#3C2562"))
            .OnNegativeClicked(CardFragmentCancelNegativeListener(this))
            .OnPositiveClicked(CardFragmentCancelPositiveListener(this))
            .build()
    }
}
