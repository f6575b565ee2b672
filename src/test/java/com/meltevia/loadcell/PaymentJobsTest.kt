package com.meltevia.loadcell

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.view.CardFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Payment.view.Paytm
import com.meltevia.loadcell.Payment.view.PaytmWallet
import com.meltevia.loadcell.Payment.view.Razorpay
import com.meltevia.loadcell.Payment.view.UpiFragment
import com.meltevia.loadcell.Payment.view.lazyPayOtp
import com.meltevia.loadcell.ScanCard.view.ScanCardFragment
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.standin.MachineStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.text.DecimalFormat

/** Paying: the payment list and its eligibility, each method's screen, gateways answering unpaid, cancelling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2000dp")
class PaymentJobsTest : AppHarness() {
    private val state get() = MachineStandIn.state
    private val user = "9876543210"

    /**
     * MPIN login, one product in the cart, pay now: the payment list once the eligibility checks have answered.
     * [before] runs on the fresh stand-in, before the login. The machine offers every method the list knows.
     */
    private fun toPaymentList(before: () -> Unit = {}) {
        launch()
        state.data.getJSONArray("active_payment_gateways").put(JSONObject("""{"header": "More", "payments": [
            {"name": "UPI", "label": "Any UPI app", "active": 1}, {"name": "Whatsapp", "label": "WhatsApp Pay", "active": 1},
            {"name": "Truecaller", "label": "Truecaller Pay", "active": 1}, {"name": "PayTM_WALLET", "label": "Paytm wallet", "active": 1},
            {"name": "RazorPay", "label": "Razorpay", "active": 1}]}"""))
        before()
        loginWithMpin(user)
        check(waitFor { activity.findViewById<View?>(R.id.units_add)?.isShown == true })
        click(R.id.units_add)
        click(R.id.move_to_cart)
        waitForScreen<CartFragment>()
        check(waitFor { view(R.id.pay_now).isEnabled })
        click(R.id.pay_now)
        waitForScreen<PaymentList>()
        check(waitFor { listOf("user_lp_eligibility", "user_ola_eligibility", "qwikcilver_initiate").all { sp.getString(it) != "" } })
        runFor(2500)
    }

    private fun row(label: String): View {
        val list = view(R.id.paymentRecyclerView) as RecyclerView
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        return checkNotNull(rows.firstOrNull { it.findViewById<TextView?>(R.id.payment_name)?.text == label }) { "no $label in ${texts()}" }
    }

    private fun enabled(label: String) = row(label).findViewById<View>(R.id.rb).visibility == View.VISIBLE

    /** taps the method's row, then the toolbar button that submits it */
    private fun choose(label: String) {
        row(label).performClick()
        runFor(50)
        click(R.id.back_btn)
    }

    private fun requested(path: String) = synchronized(state.requests) { state.requests.count { path in it } }

    private fun dialog(millis: Long = 10000): AlertDialog {
        check(waitFor(millis) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }) { "no dialog on ${texts()}" }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun dialogTexts(d: Dialog) = texts(d.window!!.decorView)

    private fun answer(d: AlertDialog, button: Int) {
        d.getButton(button).performClick()
        runFor(50)
    }

    private fun orderId() = sp.getString("order_id")

    /** the text of the QR code an ImageView shows */
    private fun qrText(id: Int): String {
        val bitmap = ((view(id) as ImageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /** another screen takes over from the shown one (here the payment list again, as the test replaces it) */
    private fun leave() {
        activity.hideError()
        activity.fragmentReplace(PaymentList())
        waitForScreen<PaymentList>()
    }

    /** LazyPay is chosen: its permission note, then its terms, each shown and accepted */
    private fun chooseLazyPayAndAccept() {
        choose("LazyPay")
        check(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains("Mobile number & SMS permission required for authentication"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lp_dialog_ok).performClick()
        check(waitFor { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true })
        val terms = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(dialogTexts(terms).toString(), dialogTexts(terms).any { "LAZYPAY TERMS AND CONDITIONS" in it })
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** the links of a gateway's web page, as a browser showing it would follow them */
    private fun links(page: String): List<String> = Regex("href=\"([^\"]+)\"").findAll(URL(page).readText()).map { URL(URL(page), it.groupValues[1]).toString() }.toList()

    @Test
    fun methodsAreShownByTheirEligibility() {
        toPaymentList()
        waitForText("Select payment method")
        for (header in listOf("UPI", "Wallets", "Cards", "Pay later", "More")) assertTrue(header, shows(header))
        // gateways answering unpaid: LazyPay, Ola and the Paytm wallet are not eligible; the rest are
        for (m in listOf("PhonePe", "Google Pay", "BHIM UPI", "Paytm", "Neuu account", "Credit / Debit card", "Sodexo", "Gift card",
                "Any UPI app", "WhatsApp Pay", "Truecaller Pay", "Razorpay")) assertTrue(m, enabled(m))
        for (m in listOf("LazyPay", "Ola Money Postpaid", "Paytm wallet")) assertFalse(m, enabled(m))
        for (p in listOf("/LazyPayEligibility", "/olaEligibility", "/QwikCilverInitiate", "/PaytmAutoConsult", "/getStoredCards"))
            assertEquals(p, 1, requested(p))

        // a disabled method can't be chosen: the toolbar button still goes back to the cart
        choose("LazyPay")
        waitForScreen<CartFragment>()
        assertEquals(0, requested("/updatePaymentGateway"))
    }

    @Test
    fun pendingAmountIsConfirmedThenCardsAreDeclinedAndCancelled() {
        toPaymentList { state.user(user)!!.put("pending_amt", 25).getJSONArray("cards").put(JSONObject("""{"card_number": "XXXX-XXXX-XXXX-1111",
            "card_brand": "VISA", "card_exp_month": "12", "card_exp_year": "2031", "card_token": "tok_standin_1111", "name_on_card": "Test User"}""")) }
        choose("Credit / Debit card")
        var d = dialog()
        assertTrue(dialogTexts(d).toString(), dialogTexts(d).containsAll(listOf("Previous Pending Amount",
            "Your past due is Rs 25. It will be added to this order\n(Check your SMS for detailed invoice.)")))
        answer(d, DialogInterface.BUTTON_NEGATIVE)
        runFor(500)
        assertTrue(screen() is PaymentList)
        assertEquals(0, requested("/updatePaymentGateway"))

        click(R.id.back_btn)
        answer(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitForScreen<CardFragment>()
        val amount = 25 + sp.getString("calculated_price").toDouble()
        waitForText("Pay ₹${DecimalFormat("###.#").format(amount)} using card")
        // the saved card: chosen, its CVV typed, paid; the bank declines it
        waitForText("XXXX-XXXX-XXXX-4242")
        click(R.id.card_rb)
        click(R.id.makePayment)
        assertEquals("Enter cvv to continue the payment", ShadowToast.getTextOfLatestToast())
        type(R.id.saved_cvv, "123")
        click(R.id.makePayment)
        d = dialog()
        assertEquals("Payment declined by the bank", shadowOf(d).title)
        assertEquals(amount, state.order(orderId())!!.amount, 0.001)
        answer(d, DialogInterface.BUTTON_POSITIVE)

        // the second card, chosen and then deleted by a long press: paying asks for a card again
        val second = (view(R.id.saved_cards) as RecyclerView).getChildAt(1)
        second.findViewById<View>(R.id.card_rb).performClick()
        second.performLongClick()
        answer(dialog(), DialogInterface.BUTTON_POSITIVE)
        check(waitFor { ShadowToast.getTextOfLatestToast() == "Card deleted successfully" })
        click(R.id.makePayment)
        assertEquals("Please select a card and enter cvv to continue the payment", ShadowToast.getTextOfLatestToast())

        // going back asks first; cancelling returns to the list, no door opened
        click(R.id.back_btn)
        d = dialog()
        assertTrue(dialogTexts(d).contains("Are you sure you want to cancel this payment?"))
        answer(d, DialogInterface.BUTTON_POSITIVE)
        waitForScreen<PaymentList>()
        assertEquals(0, requested("/openDoor"))

        // Sodexo: the same card screen, a new card typed in the form
        runFor(2500)
        choose("Sodexo")
        answer(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitForScreen<CardFragment>()
        waitForText("XXXX-XXXX-XXXX-4242")
        click(R.id.btn_use_new_card)
        for ((id, text) in listOf(R.id.cf_name to "Test User", R.id.cf_number to "4111111111111111", R.id.cf_exp_month to "12",
                R.id.cf_exp_year to "2030", R.id.cf_cvv to "123")) type(id, text)
        click(R.id.cf_pay)
        assertEquals("Payment declined by the bank", shadowOf(dialog()).title)
        assertEquals("sodexo", sp.getString("payment_selected"))
        assertEquals(2, requested("/payByCard"))
    }

    @Test
    fun paidCardLeadsToTheDoor() {
        toPaymentList { state.gatewaysPay = true }
        choose("Credit / Debit card")
        waitForScreen<CardFragment>()
        waitForText("XXXX-XXXX-XXXX-4242")
        click(R.id.card_rb)
        type(R.id.saved_cvv, "123")
        click(R.id.makePayment)
        // the gateway's page; the customer goes on as the page offers (the test plays the browser)
        val web = view(R.id.cards_webview) as WebView
        check(waitFor { web.isShown && shadowOf(web).lastLoadedUrl != null })
        val capture = links(shadowOf(web).lastLoadedUrl).single()
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, capture))
        check(waitFor { view(R.id.cards_timedout_layout).isShown })
        waitForScreen<PickProductFragment>(10000)
        assertEquals(1, requested("/payment/juspay/captureKioskPayment?order_id=${orderId()}&status=CHARGED"))
    }

    @Test
    fun upiAppsShowTheirQrAndAnUnpaidQrTimesOut() {
        toPaymentList()
        val apps = listOf("PhonePe" to "phonepe", "Google Pay" to "googlepay", "BHIM UPI" to "bhim", "WhatsApp Pay" to "whatsapp",
            "Truecaller Pay" to "truecaller", "Any UPI app" to "phonepe")
        val order = orderId()
        for ((label, selected) in apps) {
            choose(label)
            waitForScreen<UpiFragment>()
            check(waitFor { view(R.id.qr_image).isShown }) { "no QR for $label" }
            waitForText("using UPI")
            assertEquals(selected, sp.getString("payment_selected"))
            assertTrue(qrText(R.id.qr_image), qrText(R.id.qr_image).startsWith("upi://pay?pa=standin@phonepe") && "tr=$order" in qrText(R.id.qr_image))
            if (label == apps.last().first) break
            // cancel: asked first; "Cancel" keeps paying, "Yes" reports the time-out and takes a new order id
            click(R.id.back_btn)
            answer(dialog(), DialogInterface.BUTTON_NEGATIVE)
            assertTrue(screen() is UpiFragment)
            val before = orderId()
            click(R.id.back_btn)
            answer(dialog(), DialogInterface.BUTTON_POSITIVE)
            waitForScreen<PaymentList>()
            check(waitFor { orderId() != before })
            // the time-out report goes to the backend over HTTPS and may land after the new order id
            check(waitFor { state.order(before)!!.status == "timeout" }) { state.order(before)!!.status }
            runFor(2500)
        }
        assertEquals(5, requested("/payment/phonepe/timeout"))
        assertEquals(5, requested("/updateOrderId"))
        // nobody pays this QR: its minute ends in the time-out screen, then the list again
        waitForText("Payment could not be confirmed. If debited it will be refunded back.", 70000)
        assertTrue(view(R.id.error_container).isShown)
        waitForScreen<PaymentList>(10000)
        assertTrue(requested("/phonepeStatus") > 30)
    }

    @Test
    fun paytmShowsItsQrAndAnUnpaidQrTimesOut() {
        toPaymentList()
        choose("Paytm")
        waitForScreen<Paytm>()
        check(waitFor { view(R.id.qr_image).isShown && (view(R.id.qr_image) as ImageView).drawable != null })
        waitForText("Pay ₹${DecimalFormat("###.#").format(sp.getString("calculated_price").toDouble())} using paytm")
        waitForText("sec left")
        val order = orderId()
        waitForText("Payment timed out! If debited it will be refunded back.", 70000)
        assertTrue(view(R.id.error_container).isShown)
        check(waitFor { state.order(order)!!.status == "timeout" })
        assertTrue(requested("/PaytmStatus") >= 5)
        waitForScreen<PaymentList>(10000)
        assertEquals(1, requested("/updateOrderId?order_id=$order"))
    }

    @Test
    fun walletsToLinkEndInTheirErrorsWhenTheGatewayAnswersUnpaid() {
        // gateways pay while the list is made: a user new to them is asked to link LazyPay, Ola and the Paytm wallet
        toPaymentList { state.gatewaysPay = true; state.user(user)!!.put("type", "new") }
        for (m in listOf("LazyPay", "Ola Money Postpaid", "Paytm wallet")) assertTrue(m, enabled(m))

        // LazyPay: permission, terms, OTP sent; going back cancels, and the next time the gateway no longer pays the OTP
        for (attempt in 1..2) {
            chooseLazyPayAndAccept()
            waitForScreen<lazyPayOtp>()
            check(waitFor { view(R.id.lp_otp_layout).isShown })
            waitForText("Enter Lazypay OTP")
            if (attempt == 2) break
            click(R.id.back_btn)
            waitForScreen<PaymentList>()
            runFor(2500)
        }
        state.gatewaysPay = false
        type(R.id.lp_otp, state.otps[user]!!)
        click(R.id.lp_submitOtp)
        waitForText("Unable to validate mobile number")
        waitForScreen<PaymentList>(10000)
        runFor(2500)

        // Ola: the link page; the gateway no longer pays when the app asks whether the link is done
        state.gatewaysPay = true
        choose("Ola Money Postpaid")
        val web = view(R.id.ola_web) as WebView
        check(waitFor { web.isShown && shadowOf(web).webViewClient != null })
        val done = links(sp.getString("ola_url")).single()
        state.gatewaysPay = false
        shadowOf(web).webViewClient.onPageStarted(web, done, null)
        val d = dialog(20000)
        assertTrue(dialogTexts(d).contains("OLA Link Failed"))
        assertEquals(1, requested("/payment/ola/islinked"))
        answer(d, DialogInterface.BUTTON_NEGATIVE)
        waitForScreen<PaymentList>()
        runFor(2500)

        // Paytm wallet: the OTP sent; the gateway doesn't link the wallet
        choose("Paytm wallet")
        waitForScreen<PaytmWallet>()
        waitForText("One Time Password has been sent to your mobile ******3210")
        check(waitFor { state.otps[user]?.length == 6 })
        type(R.id.paytm_otp, state.otps[user]!!)
        click(R.id.paytm_submit_otp)
        waitForText("Unable to link your wallet")
        waitForScreen<PaymentList>(10000)
        assertEquals(1, requested("/PaytmAutoValidateOtp"))
    }

    @Test
    fun timersOfALeftPaymentScreenStop() {
        // gateways pay while the list is made: a user new to them may also link LazyPay, Ola and the Paytm wallet
        toPaymentList { state.gatewaysPay = true; state.user(user)!!.put("type", "new") }
        state.gatewaysPay = false
        // UPI: the status polling ends with its screen
        choose("PhonePe")
        check(waitFor { requested("/phonepeStatus") > 0 })
        leave()
        runFor(500)
        val polls = requested("/phonepeStatus")
        runFor(2500)
        assertEquals(polls, requested("/phonepeStatus"))
        // Paytm QR and Paytm wallet: their countdowns tick no more
        for (m in listOf("Paytm", "Paytm wallet")) {
            choose(m)
            waitForText("sec left")
            leave()
            runFor(2500)
        }
        // Razorpay: the failed payment's countdown
        choose("Razorpay")
        check(waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == "com.razorpay.CheckoutActivity" })
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        waitForText("Payment failed")
        leave()
        runFor(2500)

        // LazyPay: its OTP isn't sent, and the error's reset ends with the screen
        chooseLazyPayAndAccept()
        waitForText("Unable to validate mobile number")
        leave()
        clockOn(5)
        runFor(2500)
        // Gift card: a card is read (while the app waits, the looper not run), its balance is short; the reset ends with the screen
        choose("Gift card")
        waitForScreen<ScanCardFragment>()
        state.gatewaysPay = true
        Thread.sleep(3000)
        state.gatewaysPay = false
        waitForText("Card balance is not enough")
        leave()
        clockOn(6)
        runFor(2500)
        // Ola: the link page's minute
        choose("Ola Money Postpaid")
        check(waitFor { view(R.id.ola_web).isShown })
        leave()
        clockOn(61)
        runFor(100)
        assertTrue(screen() is PaymentList)
    }

    @Test
    fun giftCardWaitsForATapThenFails() {
        toPaymentList()
        choose("Gift card")
        waitForScreen<ScanCardFragment>()
        waitForText("by tapping your card")
        waitForText("Tap you card within")
        click(R.id.back_btn)
        answer(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(screen() is ScanCardFragment)
        // no card comes: the reader is asked again until 10 s are left, then its answer is shown
        waitForText("No card detected", 60000)
        assertTrue(requested("/QwikCilverCardRead") > 10)
        waitForScreen<OtpPhoneFragment>(10000)
    }

    @Test
    fun razorpayOpensTheCheckoutAndAFailedPaymentReturnsToTheList() {
        toPaymentList()
        choose("Razorpay")
        check(waitFor { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == "com.razorpay.CheckoutActivity" })
        // the customer leaves the checkout without paying
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        waitForScreen<Razorpay>()
        waitForText("Payment failed")
        assertEquals("razorpay failed", state.order(orderId())!!.status)
        waitForScreen<PaymentList>(10000)
    }
}
