// STAND-IN, not the real thing: the payment side of the machine stand-in, i.e. the Pi's calls to the payment gateways
// (Paytm, PhonePe/UPI, Juspay cards, LazyPay, Ola, Qwikcilver, Razorpay) and the gateway paths on the fixed https hosts.
// These are billing: unless test code sets MachineState.gatewaysPay = true, every gateway answers unpaid (pending, not
// eligible, failed), so nothing is ever paid for by the stand-in on its own.
package com.meltevia.standin

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

object Gateways {
    /** gateway calls the app sends to the Pi */
    fun pi(r: Req, s: MachineState): Res {
        val paid = s.gatewaysPay
        val orderId = r["order_id"].ifEmpty { r.field("orderId").ifEmpty { r.field("order_id") } }
        val o = s.order(orderId)
        val mobile = r.field("mobile").ifEmpty { r["mobile"] }
        val notEligible = obj("status" to false, "message" to "Not eligible")
        // a user new to the machine has linked no wallet yet: the gateways ask to link it first
        val linked = s.user(mobile)?.optString("type") != "new"
        fun collect(amount: String) {
            if (paid && o != null) { o.collected = amount.toDoubleOrNull() ?: o.amount; o.status = "paid" }
        }
        return when (r.path) {
            "/updatePaymentGateway" -> {
                o?.gateway = r["payment"]
                json(obj("status" to (o != null), "message" to if (o == null) "Unknown order" else ""))
            }
            "/updateOrderId" -> {
                // the app moves to a new order id after a failed attempt: the same order goes on under the new id
                if (o != null) s.orders[r["new_order_id"]] = o
                json(obj("status" to (o != null)))
            }
            "/getStoredCards" -> s.user(r["mobile"])?.let { json(obj("success" to true, "stored_cards" to it.optJSONArray("cards"))) }
                ?: json(obj("success" to false, "message" to "Unknown user"))
            "/deleteCard" -> {
                fun cards(u: JSONObject) = u.optJSONArray("cards")?.objects() ?: listOf()
                val owner = s.users.values.firstOrNull { u -> cards(u).any { it.optString("card_token") == r["card_token"] } }
                owner?.put("cards", arr(cards(owner).filter { it.optString("card_token") != r["card_token"] }))
                json(obj("success" to (owner != null)))
            }
            "/payByCard" -> {
                o?.amount = r.field("amount").toDoubleOrNull() ?: 0.0
                if (paid && o != null) json(obj("success" to true, "url" to "$SHOP/payment/juspay/pay?order_id=${o.id}"))
                else json(obj("success" to false, "message" to "Payment declined by the bank"))
            }
            "/PaytmQR" -> {
                o?.amount = r.field("order_amount").toDoubleOrNull() ?: 0.0
                if (o == null) json(obj("status" to false, "msg" to "Unknown order"))
                else json(obj("status" to true, "img" to qrPng(upi(o, "paytm")), "timeout" to 1))
            }
            "/phonepeQR" -> {
                o?.amount = r.field("amount").toDoubleOrNull() ?: 0.0
                if (o == null) json(obj("success" to false, "msg" to "Unknown order"))
                else json(obj("success" to true, "qr" to upi(o, "phonepe"), "timeout" to 1))
            }
            "/PaytmStatus" -> {
                collect(r.field("amount"))
                json(obj("status" to (paid && o != null), "message" to if (paid) "TXN_SUCCESS" else "PENDING"))
            }
            "/phonepeStatus" -> { collect(""); json(obj("status" to if (paid && o != null) "success" else "PENDING")) }
            "/PaytmRefund", "/phonepeRefund", "/LazyPayAutoDebit" -> {
                if (o == null) return json(obj("status" to false, "message" to "Unknown order"))
                val billed = s.sales[o.id]?.optDouble("total_amount") ?: 0.0
                val balance = if (o.collected > billed) "refund_amt" to rupees(o.collected - billed) else "pending_amt" to rupees(billed - o.collected)
                json(obj("status" to true, "collected_amt" to rupees(o.collected), balance))
            }
            "/LazyPayEligibility", "/PaytmAutoConsult" -> json(if (paid) obj("status" to true, "type" to if (linked) "repeat" else "new") else notEligible)
            "/LazyPayInitiate" -> { if (paid) s.newOtp(mobile); json(obj("status" to paid)) }
            "/LazyPayValidateOtp" -> json(obj("status" to "${paid && s.otps[mobile] == r.field("OTP")}"))
            // Paytm's OTPs have 6 digits (the app asks for exactly 6)
            "/PaytmAutoSendOtp" -> { s.otps[mobile] = "${kotlin.random.Random.nextInt(100000, 1000000)}"; json(obj("state" to "state-$mobile-${System.currentTimeMillis()}")) }
            "/PaytmAutoValidateOtp" -> json(obj("status" to (paid && s.otps[mobile] == r.field("otp"))))
            "/olaEligibility" -> json(if (paid) obj("status" to true, "eligible_amt" to 500, "type" to if (linked) "old" else "new") else notEligible)
            "/olaDebit" -> json(obj("url" to "https://pre-prod-api.store.example/payment/ola/pay",
                "body" to obj("orderId" to r.field("orderId"), "mobile" to mobile, "amount" to r.field("amount"))))
            "/QwikCilverInitiate" -> json(obj("success" to (o != null), "data" to obj("TerminalId" to "STANDIN-T1", "order_id" to orderId)))
            "/QwikCilverCardRead" ->
                json(if (paid) obj("status" to true, "data" to obj("cardNumber" to "6001220000000001", "tid" to "STANDIN-T1"))
                     else obj("status" to false, "message" to "No card detected"))
            "/QwikCilverEligibility" -> {
                o?.amount = r.field("amount").toDoubleOrNull() ?: 0.0
                collect(r.field("amount"))
                json(obj("success" to (paid && o != null), "message" to if (paid) "" else "Card balance is not enough"))
            }
            "/razorpaySuccess", "/razorpayFailure" -> {
                // the app reports the Razorpay checkout's result; a success only counts as paid when gateways pay
                if (r.path == "/razorpaySuccess") collect(r.field("amount")) else o?.status = "razorpay failed"
                s.uploads += r.body
                json(obj("status" to true))
            }
            else -> notFound(r)
        }
    }

    /** gateway paths on the fixed https hosts */
    fun https(r: Req, s: MachineState): Res? {
        val o = s.order(r["order_id"].ifEmpty { r.field("orderId").ifEmpty { r.field("order_id") } })
        return when (r.path) {
            "/payment/juspay/captureKioskPayment" -> { o?.status = "juspay " + r["status"]; json(obj("success" to (o != null))) }
            "/payment/juspay/pay" -> html("Card payment", if (s.gatewaysPay && o != null)
                "<a href=\"/juspayCapture?order_id=${o.id}&status=CHARGED\">Continue</a>" else "Payment declined")
            "/juspayCapture" -> html("Card payment", "Status: ${r["status"]}")
            "/payment/ola/pay" ->
                html("Ola Money", if (s.gatewaysPay) "<a href=\"/payment/ola/txnComplete?status=success\">Continue</a>" else "Not eligible")
            "/payment/ola/txnComplete" -> html("Ola Money", "Status: ${r["status"]}")
            "/payment/ola/islinked" -> text("${s.gatewaysPay}")
            "/payment/paytm/timeout", "/payment/phonepe/timeout" -> { o?.status = "timeout"; json(obj("status" to true)) }
            "/payment/ola/refund", "/payment/razorpay/refund" -> { s.uploads += r.body; json(obj("status" to true, "message" to "Refund recorded")) }
            else -> null
        }
    }

    private fun upi(o: Order, via: String) = "upi://pay?pa=standin@$via&pn=Fridge&am=${o.amount}&tr=${o.id}&cu=INR"
    private const val SHOP = "https://pre-prod-api.shop.example"
    private fun html(title: String, body: String) =
        Res(200, "text/html; charset=utf-8", "<html><head><title>$title</title></head><body>$body</body></html>".toByteArray())

    /** a QR code of the text, as a Base64 PNG (Paytm's "img") */
    private fun qrPng(textToShow: String): String {
        val m = QRCodeWriter().encode(textToShow, BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0 else 0xFFFFFF)
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }
}
