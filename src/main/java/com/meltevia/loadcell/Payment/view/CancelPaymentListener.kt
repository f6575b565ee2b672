/*
 * Handles the cancel tap on the UPI payment screen by showing a confirmation dialog that cannot be
 * dismissed without choosing a button. "Cancel" only hides navigation and leaves the fragment's
 * status countdown running. "Yes" stops that countdown, reports the payment with status "timeout"
 * through the fragment's paytmModel, refreshes the order id, logs a back-press event for the
 * chosen UPI app, and swaps in PaymentList.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import org.json.JSONObject
import java.util.HashMap

class CancelPaymentListener(val fragment: UpiFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        FancyAlertDialog.Builder(fragment.activity as Activity?).setTitle("Cancel Payment?")
            .setMessage("Are you sure you want to cancel this payment?").setNegativeBtnText("Cancel")
            .setPositiveBtnBackground(Color.parseColor("#3C2562")).setPositiveBtnText("Yes")
            .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8")).setAnimation(Animation.POP)
            .isCancellable(false).setIcon(R.drawable.error, Icon.Visible)
            .setBackgroundColor(Color.parseColor("#3C2562"))
            .OnNegativeClicked(object : FancyAlertDialogListener {
                override fun OnClick() {
                    // The payment stays open here, so the timer keeps polling status.
                    fragment.hideNavigation()
                }
            }).OnPositiveClicked(object : FancyAlertDialogListener {
                override fun OnClick() {
                    try {
                        if (fragment.upi_status_timer != null) {
                            // Stopped first so no later tick or onFinish triggers another status
                            // check once the user has left; the null check covers a countdown that
                            // was never started.
                            fragment.upi_status_timer!!.cancel()
                        }
                        // The payload is built with the current order id before updateOrderId runs
                        // below, so the report refers to the payment being cancelled.
                        val data = JSONObject()
                        data.put("amount", fragment.upiAmount.toString())
                        data.put("orderId", fragment.sp.getString("order_id"))
                        data.put("status", "timeout")
                        fragment.paytmModel.sendUpiPaymentStatusTimeout(data)
                        fragment.hideNavigation()
                        fragment.paytmModel.updateOrderId()
                        // Any value other than the four listed here logs the PhonePe event. A
                        // missing "payment_selected" value makes the !! throw into the catch
                        // below, so PaymentList is not shown.
                        if (fragment.sp.getString("payment_selected")!! == "googlepay") {
                            EventLogger.addEvent(fragment.context!!, Event.GOOGLE_PAY_BACK_PRESSED, HashMap())
                        } else if (fragment.sp.getString("payment_selected")!! == "bhim") {
                            EventLogger.addEvent(fragment.context!!, Event.BHIM_BACK_PRESSED, HashMap())
                        } else if (fragment.sp.getString("payment_selected")!! == "whatsapp") {
                            EventLogger.addEvent(fragment.context!!, Event.WHATAPP_PAY_BACK_PRESSED, HashMap())
                        } else if (fragment.sp.getString("payment_selected")!! == "truecaller") {
                            EventLogger.addEvent(fragment.context!!, Event.TRUECALLER_BACK_PRESSED, HashMap())
                        } else {
                            EventLogger.addEvent(fragment.context!!, Event.PHONEPE_BACK_PRESSED, HashMap())
                        }
                        (fragment.activity!! as MainActivity).fragmentReplace(
                            PaymentList()
                        )
                    } catch (e: Exception) {
                        // Steps that already ran, such as the status report, are not undone; the
                        // error is only printed.
                        e.printStackTrace()
                    }
                }
            }).build()


    }



}
