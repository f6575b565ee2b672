/*
 * Shows a confirmation dialog when the cancel control is tapped. Declining only hides navigation
 * again. Confirming stops the fragment's countdown timer, starts a refund check for the stored
 * phone number on a background thread and replaces the screen with the phone entry fragment. The
 * fragment must be attached and its countDownTimer set when the dialog is confirmed.
 */
package com.meltevia.loadcell.Door.view

import android.graphics.Color
import android.view.View
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.R
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon
import org.jetbrains.anko.doAsync

class CancelOrderClickListener (fragment: DoorOpenFragment) : View.OnClickListener {
    private var fragment : DoorOpenFragment
    init {
        this.fragment = fragment
    }
    override fun onClick(view: View?) {
        // isCancellable(false) stops taps outside the dialog from dismissing it, so one of the two
        // buttons must be chosen.
        FancyAlertDialog.Builder(fragment.activity)
            .setTitle("Cancel order?")
            .setMessage("Are you sure you want to cancel this order?")
            .setNegativeBtnText("Cancel")
            .setPositiveBtnBackground(Color.parseColor("#3C2562"))  //Don't pass R.color.colorvalue
            .setPositiveBtnText("Yes")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))  //Don't pass R.color.colorvalue
            .setAnimation(Animation.POP)
            .isCancellable(false)
            .setIcon(R.drawable.error, Icon.Visible)
            .setBackgroundColor(Color.parseColor("#3C2562"))
            .OnNegativeClicked {
                fragment.hideNavigation()

            }
            .OnPositiveClicked {
                // The !! throws if the fragment's countDownTimer was never set.
                fragment.countDownTimer!!.cancel()
                // The refund check runs off the UI thread, while the fragment swap below happens
                // at once without waiting for it.
                fragment.doAsync {
                    var mob = fragment.sp.getString("user_phone")
                    fragment.checkForRefund(mob)
                }

                (fragment.activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
            .build()
    }
}
