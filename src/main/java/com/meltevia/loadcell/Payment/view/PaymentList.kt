/*
 * Builds a sectioned list of payment methods from a JSON array kept in shared preferences. Each
 * row is enabled or greyed out from stored eligibility answers, and the chosen method goes to
 * PaymentModel. initVariables starts a 90 s inactivity timer and calls setUpPayment, which parses
 * through getPaymentList and binds through setUpAdapter; a 2 s eligibilityTimer then runs doPoll
 * and rebuilds the list whenever one of the LazyPay, Ola or Qwikcilver answers appears, until all
 * three exist. Tapping an enabled row rewires the toolbar back button to selectedPayment, which
 * may confirm a pending amount before proceedtoPay stores payment_type and payment_selected and
 * calls the model. The model answers through the PaymentPresenter callbacks, and
 * updateSendPaymentResponse reads payment_type back to pick the next fragment, so the preference
 * store is the state this flow shares.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Pojos.PaymentLists
import com.meltevia.loadcell.Pojos.Payments
import com.meltevia.loadcell.R
import com.meltevia.loadcell.ScanCard.view.ScanCardFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.ArrayList
import java.util.HashMap

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves both as the screen and as the PaymentPresenter that PaymentModel reports to, so every
 * model callback lands on this instance; the callbacks that navigate post their work with
 * runOnUiThread.
 */
class PaymentList : BaseFragment(), PaymentPresenter {
    internal var adapter: SectionedRecyclerViewAdapter? = null
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var phone: String
    /**
     * Created in initVariables but started only by setUpAdapter and doPoll, and only while at
     * least one of the three check flags below is false.
     */
    internal var eligibilityTimer: CountDownTimer? = null
    internal var errorResetTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    internal var countDownTimer: CountDownTimer? = null
    /**
     * 90 s inactivity limit for the whole screen; paused while the pending-amount dialog or the
     * Ola web view is up, cancelled by most payment choices and by onDestroyView.
     */
    internal var payment_timer: CountDownTimer? = null
    /**
     * 5 s delay on the no-payments screen before returning to SetupFragment; kept in a field so a
     * repeated call can cancel the pending one instead of starting a second.
     */
    internal var timedOutTimer: CountDownTimer? = null

    /**
     * Each flag turns true once its preference key holds a non-empty value; while any of them is
     * false, doPoll keeps rebuilding the list every 2 s.
     */
    private var lpEligibleCheck = false
    private var olaEligibleCheck = false
    private var qwikcilverInitiateCheck = false

    /**
     * 60 s limit on the Ola linking web view, set in showOlaWebView and cancelled in updateOlaLink
     * and onDestroyView.
     */
    internal var ola_transaction_timer: CountDownTimer? = null
    internal var lp_transaction_timer: CountDownTimer? = null

    internal lateinit var paymentModel: PaymentModel

    /**
     * Scratch list for the section being built in setUpPayment; it is replaced with a fresh list
     * after each section is added, so every PaymentSection keeps only its own rows.
     */
    internal var paymentlist = ArrayList<Payment>()
    /**
     * Parsed sections from getPaymentList, kept between calls: an empty JSON array leaves the
     * previous sections in place, and a failure mid-parse leaves the sections completed before it.
     */
    private var payments = ArrayList<PaymentLists>()

    override fun setLayoutId() = R.layout.fragment_payment_list

    /**
     * Runs once the view exists: shows the toolbar with back button and heading, hides logo and
     * cart card, then creates sp and paymentModel before anything reads preferences or talks to
     * the model, and only then wires timers, back button and camera and builds the list.
     */
    override fun initVariables(view: View) {
        (activity!!.findViewById(R.id.toolbar_wrap) as View).visibility = View.VISIBLE
        (activity as MainActivity?)!!.showBackBtn()
        (activity!!.findViewById(R.id.toolbar_heading) as TextView).visibility = View.VISIBLE
        (activity!!.findViewById(R.id.toolbar_heading) as TextView).text =
            getString(R.string.payment_method_text)
        (activity!!.findViewById(R.id.logo) as ImageView).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.cart_card)).visibility = View.GONE

        hideNavigation()

        // Every key read in this fragment comes from this one store, and throughout the code an
        // empty string is treated as an absent value.
        sp= SharedPreferenceHelper("Load_cell_data", context)
        paymentModel = PaymentModel(view.context, this);

        EventLogger.addEvent(this.context!!, Event.PAYMENT_PAGE_LOADED, HashMap<String, Any>())

        // Started at once: if nothing leads away from this screen within 90000 ms, a timeout event
        // is logged and the flow restarts at OtpPhoneFragment; the 1000 ms tick does nothing.
        payment_timer = object : CountDownTimer(90000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                EventLogger.addEvent(this@PaymentList.context!!, Event.PAYMENT_TIMEOUT, HashMap<String, Any>())
                (activity as MainActivity?)!!.fragmentReplace(OtpPhoneFragment())
            }
        }.start()

        // One-shot 2000 ms poll. onFinish checks the flags again because a rebuild in between may
        // have set them all, and doPoll restarts this timer itself while any answer is still
        // missing.
        eligibilityTimer = object : CountDownTimer(2000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {

                if(!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck) {
                    doPoll()
                }
            }
        }


        // Cancels both screen timers before delegating, so leaving by back cannot fire the timeout
        // navigation later; this listener is replaced as soon as an enabled row is tapped.
        activity!!.findViewById<Button>(R.id.back_btn)!!.setOnClickListener {

            payment_timer!!.cancel()
            if (eligibilityTimer != null)
                eligibilityTimer!!.cancel()

            BackPressClickListener(this).onClick(it)
        }

        // Starts the camera once per session: start_cam is written with the current session id
        // before the call, so a later visit in the same session skips it even if startCamera
        // threw; ids of length 0 or 1 skip it entirely.
        val session_id = sp.getString("session_id")
        if (session_id.length > 1 && (sp.getString("start_cam") != session_id)) {
            // Runs on a background thread, so an exception stays inside this block and only its
            // stack trace is printed.
            doAsync {
                try {
                    sp.addString("start_cam", session_id)
                    paymentModel.startCamera()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
                // Builds the list on the calling main thread, while the camera start above may
                // still be running.
                setUpPayment()
    }

    /**
     * Called from eligibilityTimer.onFinish. Marks each answer that has arrived since the last
     * pass and rebuilds the whole list once if any did. Example: on the first build
     * user_lp_eligibility is "" so the LazyPay row is greyed; when it later reads "repeat",
     * lpEligibleCheck and refreshUI become true and setUpPayment recreates the adapter with that
     * row enabled.
     */
    private fun doPoll() {

        var refreshUI: Boolean = false

        if(!lpEligibleCheck &&  sp.getString("user_lp_eligibility") != ""){
            lpEligibleCheck = true
            refreshUI = true
        }

        if(!olaEligibleCheck && sp.getString("user_ola_eligibility") != ""){
            olaEligibleCheck = true
            refreshUI = true
        }

        if(!qwikcilverInitiateCheck && sp.getString("qwikcilver_initiate") != ""){
            qwikcilverInitiateCheck = true
            refreshUI = true
        }

        if(refreshUI){
            Log.d("Eligibity doPoll","resetting")
            setUpPayment()
        }

        // Polling has no upper bound: it repeats every 2 s until all three keys are non-empty, and
        // otherwise stops only when the timer is cancelled.
        if(!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck) {
            eligibilityTimer?.start()
        }

    }

    /**
     * Expects active_payment_gateway to hold a JSON array of sections shaped {header,
     * payments:[{name, label, active, description}]}. header, name, label and active are required,
     * so a missing one throws and is caught below; description uses optString and becomes "" when
     * absent.
     */
    private fun getPaymentList() {

        // With no stored list the no-payments screen is shown and payments keeps its old contents,
        // which are empty on the first call, so setUpPayment then calls handlePaymentNotFound a
        // second time and only restarts its timer.
        if (sp.getString("active_payment_gateway") != "") {
            try {
                val json = sp.getString("active_payment_gateway")
                val array = JSONArray(json)

                if (array.length() != 0) {

                    payments = ArrayList<PaymentLists>()

                    for (a in 0 until array.length()) {

                        val obj = array.getJSONObject(a)

                        val payment: PaymentLists = PaymentLists()

                        payment.setHeader(obj.getString("header"))

                        val paymentListItems = ArrayList<com.meltevia.loadcell.Pojos.Payments>()

                        val ar = obj.getJSONArray("payments")

                        for (b in 0 until ar.length()) {

                            val paymentObj = ar.getJSONObject(b)
                            // This val shadows the payments field only inside the inner loop; the
                            // add after the loop targets the field again.
                            val payments = Payments()
                            payments.setName(paymentObj.getString("name"))

                            payments.setLabel(paymentObj.getString("label"))

                            // active must be an integer; setUpPayment shows only items whose
                            // status is exactly 1.
                            payments.setStatus(paymentObj.getInt("active"))

                            payments.setDesc(paymentObj.optString("description"))

                            paymentListItems.add(payments)
                        }

                        payment.setItems(paymentListItems)
                        payments.add(payment)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            handlePaymentNotFound()
        }
    }

    /**
     * Rebuilds the adapter from scratch each time it is called, from initVariables and from
     * doPoll, reading every eligibility key fresh so a rebuild reflects the latest stored answers.
     */
    private fun setUpPayment() {
        phone = sp.getString("user_phone")

        getPaymentList()

        // A single section counts as no payments: with payments.size of 1 nothing is built and
        // handlePaymentNotFound runs.
        if ( payments.size >  1) {

            adapter = SectionedRecyclerViewAdapter()

            for (pay in payments) {

                val header = pay.getHeader()
                val items = pay.getItems()!!

                // A section with one item adds nothing and starts the no-payments timer, while the
                // loop continues with later sections and setUpAdapter still runs. Example:
                // sections of 3 and 1 items bind only the first section, and after 5 s the
                // fragment is replaced by SetupFragment.
                if ( items.size > 1) {

                    for (item in items) {

                        // Items with any other active value are left out, not shown greyed.
                        // Example: actives 1, 0, 1 give a section of two rows.
                        if (item.getStatus() == 1) {

                            val row = Payment()
                            row.paymentLabel = item.getLabel()

                            row.paymentName = item.getName()
                            // Rows start enabled; only the name branches below can disable them,
                            // and a name matched by no branch keeps enabled true and icon 0.
                            row.enabled = true

                            if (item.getDesc() != "")
                                row.paymentDesc = item.getDesc()
                            else
                                row.paymentDesc = ""

                            // Names are matched exactly and case-sensitively, and the same strings
                            // drive the sizing in onBindItemViewHolder and the branches of
                            // proceedtoPay, so a name must change in all three places together.
                            if (item.getName() == "LazyPay") {
                                row.paymentIcon = R.drawable.logo_lazypay_payment

                                // Only the exact value new marks the row for terms; not_eligible
                                // is compared ignoring case, the other values are not.
                                if(sp.getString("user_lp_eligibility") == "new")
                                    row.tnc = true

                                if(sp.getString("user_lp_eligibility") == "" || sp.getString("user_lp_eligibility")
                                        .equals(
                                            "not_eligible",
                                            true
                                        )) {
                                    // A stored not_eligible counts as an answer and ends polling
                                    // for this key, while "" leaves the flag false so doPoll
                                    // rebuilds when a value arrives.
                                    lpEligibleCheck = sp.getString("user_lp_eligibility") != ""
                                    row.enabled = false
                                }

                            } else if (item.getName() == "Ola") {
                                row.paymentIcon = R.drawable.unnamed

                                if(sp.getString("user_ola_eligibility") == "" || sp.getString("user_ola_eligibility")
                                        .equals(
                                            "not_eligible",
                                            true
                                        )) {
                                    olaEligibleCheck = sp.getString("user_ola_eligibility") != ""
                                    row.enabled = false
                                } else  if(sp.getString("user_ola_eligibility") != "new")
                                    // Any stored answer other than new, for example repeat, shows
                                    // ola_eligible_amt on the row.
                                    row.amount = sp.getString("ola_eligible_amt")

                            } else if (item.getName() == "PayTM_WALLET") {

                                row.paymentIcon = R.drawable.paytm_logo

                                if(sp.getString("user_paytm_eligibility") == "" || sp.getString("user_paytm_eligibility")
                                        .equals(
                                            "not_eligible",
                                            true
                                        )) {
                                    row.enabled = false
                                } else  if(sp.getString("user_paytm_eligibility") == "new" || sp.getString("user_paytm_eligibility") == "repeat")
                                    // min_wall_bal is read as an int, unlike the string keys;
                                    // other values such as low_balance keep the row enabled
                                    // without an amount.
                                    row.amount = sp.getInt("min_wall_bal").toString()

                            } else if (item.getName() == "Neuu") {
                                row.paymentIcon = R.drawable.icon_colorwallet
                            } else if (item.getName() == "PayTM") {
                                row.paymentIcon = R.drawable.paytm_logo
                            } else if (item.getName() == "PhonePe" || item.getName() == "UPI") {
                                row.paymentIcon = R.drawable.phone_pe_715_x_715
                            } else if (item.getName() == "Whatsapp") {
                                row.paymentIcon = R.drawable.ic_whatsapp
                            } else if (item.getName() == "Truecaller") {
                                row.paymentIcon = R.drawable.ic_truecaller_logo
                            } else if (item.getName() == "BHIM") {
                                row.paymentIcon = R.drawable.ic_bhim
                            } else if (item.getName() == "GooglePay") {
                                row.paymentIcon = R.drawable.ic_google_pay_or_tez
                            } else if (item.getName() == "Card") {
                                row.paymentIcon = R.drawable.credit_card
                                // Card and Sodexo share the cards answer. They are disabled while
                                // stored_cards is empty (the answer for this user is pending) or
                                // cards_eligibility is not_eligible in any case.
                                row.enabled =
                                    sp.getString("stored_cards") != "" && !sp.getString("cards_eligibility")
                                        .equals("not_eligible", true)
                            } else if (item.getName() == "Qwikcilver") {
                                row.paymentIcon = R.drawable.qwikcilver
                                // Enabled only for the exact value success; unlike the LazyPay and
                                // Ola branches, this one never touches its check flag, which only
                                // doPoll sets.
                                row.enabled = sp.getString("qwikcilver_initiate") == "success"
                            } else if (item.getName() == "Sodexo") {
                                row.paymentIcon = R.drawable.ic_sodexo
                                row.enabled = sp.getString("stored_cards") != "" && !sp.getString("cards_eligibility").equals("not_eligible", true)
                            }

                            paymentlist.add(row)
                        }
                    }

                    // The section takes the current scratch list, which is then replaced, so the
                    // next section starts empty instead of sharing rows.
                    adapter!!.addSection(PaymentSection(header, paymentlist))
                    paymentlist = ArrayList()

                } else handlePaymentNotFound()
            }


            // Reached even when some sections were skipped above, so a partial list can be bound
            // while the no-payments timer runs.
            setUpAdapter()

        } else handlePaymentNotFound()

    }

    /**
     * Swaps the list for the no_item view and after 5000 ms logs PAYMENT_ERROR and restarts at
     * SetupFragment. Cancelling the previous timedOutTimer first means repeated calls leave one
     * pending restart, counted from the last call.
     */
    private fun handlePaymentNotFound() {
        (view!!.findViewById(R.id.payment_layout) as RelativeLayout).visibility = View.GONE
        (view!!.findViewById(R.id.no_item) as RelativeLayout).visibility = View.VISIBLE
        this.timedOutTimer?.cancel()
        this.timedOutTimer = object : CountDownTimer(5000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The activity check skips navigation if the fragment was detached during those 5
                // s.
                if (activity != null) {

                    EventLogger.addEvent(this@PaymentList.context!!, Event.PAYMENT_ERROR, HashMap<String, Any>())

                    (activity as MainActivity?)!!.fragmentReplace(SetupFragment())
                    (activity as MainActivity?)!!.hideError()
                }

            }
        }.start()
    }

    /**
     * No view presenter is returned; the fragment talks to PaymentModel directly, having passed
     * itself as the PaymentPresenter when creating it.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Hides the soft keyboard and sets sticky immersive flags; called again after the dialogs and
     * pop-ups in this fragment. Any failure, such as a null view, only prints a stack trace.
     */
    fun hideNavigation() {

        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)

            val decorView = activity!!.window.decorView

            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Row model for one visible payment method, built in setUpPayment and read by PaymentSection;
     * paymentName is the key matched in code, paymentLabel the text shown.
     */
    class Payment {
        var paymentIcon: Int = 0
        var paymentName = ""
        var paymentLabel = ""
        var amount = ""
        /**
         * Set only for a LazyPay row whose stored eligibility is new.
         */
        var tnc = false
        var enabled = true
        var paymentDesc = ""
    }

    /**
     * Section-relative position and name of the last tapped row. A row is highlighted only when
     * both match, because positions restart at 0 in every section; with the start value 100 no row
     * is highlighted before the first tap.
     */
    var index = 100
    var selectedpay = ""

    /**
     * One header plus its rows, inflated from list_header and payment_item_list; the position
     * passed to the item callbacks counts from 0 within this section.
     */
    inner class PaymentSection(
        internal var title: String, internal var paymentList: ArrayList<Payment>
    ) :
        StatelessSection(
            SectionParameters.builder()
                .itemResourceId(R.layout.payment_item_list)
                .headerResourceId(R.layout.list_header)
                .build()
        ) {
        /**
         * Gives the enclosing fragment.
         */
        internal val list get() = this@PaymentList


        override fun getContentItemsTotal(): Int {

            return paymentList.size // number of items of this section
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            // return a custom instance of ViewHolder for the items of this section
            return ItemViewHolder(view)
        }

        /**
         * Fills label, icon and description, then sizes the icon per name in raw pixels, as
         * RelativeLayout.LayoutParams takes pixel values. Greyed styling (alpha 0.2, light grey
         * text, invisible radio) is applied only in the Ola, LazyPay, PayTM_WALLET, Card and
         * Qwikcilver branches.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val itemHolder = holder as ItemViewHolder
            val payment = paymentList[position]
            itemHolder.paymentNameItem!!.text = payment.paymentLabel
            itemHolder.paymentIconItem!!.setImageResource(payment.paymentIcon)

            // An empty description hides its text view; any non-empty one is shown.
            if (payment.paymentDesc == "" && payment.paymentDesc.length < 2)
                itemHolder.paymentDesc!!.visibility = View.GONE
            else {
                itemHolder.paymentDesc!!.visibility = View.VISIBLE
                itemHolder.paymentDesc!!.text = payment.paymentDesc
            }

            if(payment.paymentName == "Ola") {
                val lp = RelativeLayout.LayoutParams(61, 61)
                lp.setMargins(75, 11, 0, 11)
                itemHolder.paymentIconItem.layoutParams = lp

                if(!payment.enabled) {
                    itemHolder.paymentIconItem.alpha = 0.2F
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }

            } else if(payment.paymentName == "LazyPay"){
                val lp = RelativeLayout.LayoutParams(50, 50)
                lp.setMargins(80, 22, 0, 17)
                itemHolder.paymentIconItem.layoutParams = lp

                if(!payment.enabled){
                    itemHolder.paymentIconItem.alpha = 0.2F
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }

            } else if(payment.paymentName == "PayTM_WALLET" ){
                val lp = RelativeLayout.LayoutParams(96, 32)
                lp.setMargins(59, 25, 0, 26)
                itemHolder.paymentIconItem.layoutParams = lp

                if(!payment.enabled) {
                    itemHolder.paymentIconItem.alpha = 0.2F
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }

            } else if(payment.paymentName == "PayTM"){
                val lp = RelativeLayout.LayoutParams(96, 32)
                lp.setMargins(59, 25, 0, 26)
                itemHolder.paymentIconItem.layoutParams = lp

            } else if(payment.paymentName == "PhonePe" || payment.paymentName == "UPI"){
                val lp = RelativeLayout.LayoutParams(50, 50)
                lp.setMargins(73, 17, 0, 16)
                itemHolder.paymentIconItem.layoutParams = lp
            } else if(payment.paymentName == "Whatsapp" || payment.paymentName == "UPI"){
                val lp = RelativeLayout.LayoutParams(50, 50)
                lp.setMargins(73, 17, 0, 16)
                itemHolder.paymentIconItem.layoutParams = lp

            } else if(payment.paymentName == "BHIM" ){
                val lp = RelativeLayout.LayoutParams(120, 60)
                lp.setMargins(35, 10, 0, 10)
                itemHolder.paymentIconItem.layoutParams = lp
            } else if(payment.paymentName == "Truecaller" ){
                val lp = RelativeLayout.LayoutParams(92, 32)
                lp.setMargins(47, 19, 0, 26)
                itemHolder.paymentIconItem.layoutParams = lp
            }
            else if(payment.paymentName == "GooglePay" ){
                val lp = RelativeLayout.LayoutParams(50, 50)
                lp.setMargins(73, 17, 0, 16)
                itemHolder.paymentIconItem.layoutParams = lp
            }

            else if(payment.paymentName == "Sodexo" ){
                val lp = RelativeLayout.LayoutParams(92, 32)
                lp.setMargins(47, 19, 0, 26)
                itemHolder.paymentIconItem.layoutParams = lp
            }
            else if(payment.paymentName == "Neuu" ){
                val lp = RelativeLayout.LayoutParams(44, 44)
                lp.setMargins(87, 17, 0, 16)
                itemHolder.paymentIconItem.layoutParams = lp
            }
            else if(payment.paymentName == "Card"){
                val lp = RelativeLayout.LayoutParams(61, 49)
                lp.setMargins(70, 16, 0, 18)
                itemHolder.paymentIconItem.layoutParams = lp

                if (!payment.enabled) {
                    itemHolder.paymentIconItem.alpha = 0.2F
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }

            } else if(payment.paymentName == "Qwikcilver" ){
                val lp = RelativeLayout.LayoutParams(92, 32)
                lp.setMargins(47, 19, 0, 26)
                itemHolder.paymentIconItem.layoutParams = lp

                if (!payment.enabled) {
                    itemHolder.paymentIconItem.alpha = 0.2F
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }

            }

            // Taps on disabled rows do nothing at all, with no message.
            itemHolder.rootView.setOnClickListener(
                {
                    // An enabled tap rewires the toolbar back button so its next press calls
                    // selectedPayment for this row instead of the BackPressClickListener path set
                    // in initVariables, then records the selection and moves the radio check.
                    if(payment.enabled){

                        (activity!!.findViewById(R.id.back_btn) as Button).setOnClickListener {
                            selectedPayment(payment.paymentName.toString())
                        }

                        index = position
                        selectedpay = payment.paymentName.toString()

                        // Unchecks the radio from the previous tap, which may sit in another
                        // section.
                        if (lastCheckedRB != null)
                            lastCheckedRB!!.isChecked = false

                        lastCheckedRB = itemHolder.rb
                        itemHolder.rb.isChecked = true

                        // Rebinds every row so the background colours below follow the new index
                        // and selectedpay.
                        adapter?.notifyDataSetChanged()
                    }
                }
            )

            // Both the position and the name must match, so the same position in another section
            // stays white.
            if (index == position && selectedpay == payment.paymentName){
                itemHolder.layout.setBackgroundColor(resources.getColor(R.color.custom_light_green,null))
            }else{
                itemHolder.layout.setBackgroundColor(resources.getColor(R.color.white,null))

            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.header?.text = title
        }
    }
    //  Radio button last selected
    internal var lastCheckedRB: RadioButton? = null

    /**
     * Looks up the row's views once per holder; each id must exist in payment_item_list or the
     * cast throws when the holder is created.
     */
    inner class ItemViewHolder( val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val paymentIconItem: ImageView = rootView.findViewById<View>(R.id.payment_icon) as ImageView
        val paymentNameItem: TextView
        val paymentDesc: TextView
        val layout: RelativeLayout
        val rb: RadioButton

        init {
            paymentNameItem = rootView.findViewById<View>(R.id.payment_name) as TextView
            paymentDesc = rootView.findViewById<View>(R.id.payment_desc) as TextView
            layout = rootView.findViewById<View>(R.id.list_content) as RelativeLayout
            rb = rootView.findViewById<View>(R.id.rb) as RadioButton
        }
    }

    /**
     * Holds the header text view from list_header.
     */
    private inner class HeaderViewHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        val header: TextView?

        init {

            header = view.findViewById<View>(R.id.header) as TextView
        }
    }

    /**
     * Attaches a vertical LinearLayoutManager, a line_divider decoration and the current adapter
     * to paymentRecyclerView.
     */
    private fun setUpAdapter() {

        val linearLayoutManager = LinearLayoutManager(context)
        (view!!.findViewById(R.id.paymentRecyclerView) as RecyclerView).layoutManager =
            linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            (view!!.findViewById(R.id.paymentRecyclerView) as RecyclerView).context,
            linearLayoutManager.orientation
        )

        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.line_divider))
        // The divider is added only while the view has no decoration, so rebuilds from doPoll do
        // not stack dividers.
        if ((view!!.findViewById(R.id.paymentRecyclerView) as RecyclerView).itemDecorationCount == 0)
        (view!!.findViewById(R.id.paymentRecyclerView) as RecyclerView).addItemDecoration(
            dividerItemDecoration
        )


        (view!!.findViewById(R.id.paymentRecyclerView) as RecyclerView).adapter = adapter

        // Together with doPoll, this starts the 2 s poll after every build that still lacks an
        // answer.
        if(!lpEligibleCheck || !olaEligibleCheck || !qwikcilverInitiateCheck ) {
            eligibilityTimer!!.start()
        }
    }

    /**
     * Reached from the rewired back button. An empty user_pending_amt is first stored as 0.0; the
     * value is then truncated to a whole number, so 49.75 gives 49 and 0.5 gives 0, which skips
     * the dialog.
     */
    fun selectedPayment(payment: String) {

        try {
            if (sp.getString("user_pending_amt") == "") {
                sp.addString("user_pending_amt", "0.0"
                )
            }

            val pending_amt = sp.getString("user_pending_amt").toDouble().toInt()

            // With a positive due, both timers stop while the dialog is up, and the dialog cannot
            // be dismissed without a button.
            if (pending_amt > 0) {

                payment_timer!!.cancel()

                if (eligibilityTimer != null)
                    eligibilityTimer!!.cancel()

                com.shashank.sony.fancydialoglib.FancyAlertDialog.Builder(
                    (activity as Activity?)
                )
                    .setTitle("Previous Pending Amount")
                    .setMessage("Your past due is Rs $pending_amt. It will be added to this order\n(Check your SMS for detailed invoice.)")
                    .setNegativeBtnText("Cancel")
                    .setPositiveBtnBackground(Color.parseColor("#3C2562"))//don't pass null if you don't want to change >> pass hexadecimal code(with # mandatory)
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))//don't pass null if you don't want to change >> pass hexadecimal code(with # mandatory)
                    .setAnimation(com.shashank.sony.fancydialoglib.Animation.POP)
                    .isCancellable(false)
                    .setIcon(R.drawable.icon_coins, com.shashank.sony.fancydialoglib.Icon.Visible)

                    .setBackgroundColor(Color.parseColor("#3C2562"))
                    .OnNegativeClicked(object : com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                        // Cancel restarts payment_timer from its full 90 s and re-hides the bars;
                        // eligibilityTimer is not restarted here.
                        override fun OnClick() {
                            payment_timer!!.start()
                            hideNavigation()
                        }
                    })
                    .OnPositiveClicked(object : com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                        // OK cancels the timers again before paying.
                        override fun OnClick() {
                            payment_timer!!.cancel()
                            if (eligibilityTimer != null)
                                eligibilityTimer!!.cancel()

                            proceedtoPay(payment)
                        }
                    })
                    .build()
            } else {
                proceedtoPay(payment)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Logs PAYMENT_SELECTED for every name, then stores payment_type and payment_selected and asks
     * PaymentModel for a gateway. payment_type decides the next screen in
     * updateSendPaymentResponse, while payment_selected keeps the exact choice among names sharing
     * a gateway; a name with no branch gets only the first event.
     */
    fun proceedtoPay(payment: String){

        EventLogger.addEvent(this.context!!, Event.PAYMENT_SELECTED, HashMap<String, Any>())

        try {
            when(payment){

                "Sodexo" -> {
                    // Sodexo and Card both send the juspay gateway with payment_type card, so both
                    // end at CardFragment on success; only payment_selected differs.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.JUSPAY_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "card")
                    sp.addString("payment_selected", "sodexo")
                    paymentModel.sendPaymentGateway("juspay")
                }
                "UPI" -> {

                    // UPI and PhonePe run identical steps; BHIM, GooglePay, Whatsapp and
                    // Truecaller also send the phonepe gateway with payment_type upi, so all of
                    // them end at UpiFragment on success.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.PHONEPE_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "phonepe")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "Card" -> {
                    EventLogger.addEvent(this@PaymentList.context!!, Event.JUSPAY_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "card")
                    sp.addString("payment_selected", "card")
                    paymentModel.sendPaymentGateway("juspay")

                }
                "" -> {
                    // An empty name clears the stored choice and shows the list again instead of
                    // paying.
                    sp.addString("payment_type", "")
                    sp.addString("payment_selected", "")

                    (activity!!.findViewById(R.id.toolbar_wrap) as View).visibility = View.VISIBLE
                    (view!!.findViewById(R.id.payment_layout) as RelativeLayout).visibility =
                        View.VISIBLE
                }

                "Neuu" -> {
                    // Sends no gateway request and goes straight to PickProductFragment.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.NEUU_WALLET_SELECTED, HashMap<String, Any>())
                    sp.addString("payment_type", "neuu")
                    sp.addString("payment_selected", "neuu")
                    (activity as MainActivity?)!!.fragmentReplace(PickProductFragment())
                }

                "RazorPay" -> {
                    // Hides the toolbar and list while the request runs; on success
                    // updateSendPaymentResponse calls makeRazorpayPayment on the activity.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.RAZORPAY_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "razorpay")
                    sp.addString("payment_selected", "razorpay")
                    paymentModel.sendPaymentGateway("razorpay")

                    (activity!!.findViewById(R.id.toolbar_wrap) as View).visibility = View.GONE
                    (view!!.findViewById(R.id.payment_layout) as RelativeLayout).visibility =
                        View.GONE
                }

                "BHIM" -> {
                    EventLogger.addEvent(this@PaymentList.context!!, Event.BHIM_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "bhim")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "GooglePay" -> {
                    EventLogger.addEvent(this@PaymentList.context!!, Event.GOOGLE_PAY_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "googlepay")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "Qwikcilver" -> {
                    EventLogger.addEvent(this@PaymentList.context!!, Event.QWIKCILVER_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "qwikcilver")
                    sp.addString("payment_selected", "Qwikcilver")
                    paymentModel.sendPaymentGateway("Qwikcilver")
                }

                "PayTM" -> {
                    // On success this type replaces the screen with Paytm.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.PAYTM_SELECTED, HashMap<String, Any>())
                    sp.addString("payment_type", "paytm")
                    sp.addString("payment_selected", "paytm")
                    paymentModel.sendPaymentGateway("paytm")

                }

                "Whatsapp" ->{
                    EventLogger.addEvent(this@PaymentList.context!!, Event.WHATSAPP_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "whatsapp")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "Truecaller" ->{

                    EventLogger.addEvent(this@PaymentList.context!!, Event.TRUECALLER_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "truecaller")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "PayTM_WALLET" -> {
                    // The next screen depends on user_paytm_eligibility, read again when the
                    // response arrives.
                    sp.addString("payment_type", "paytm_wallet")
                    sp.addString("payment_selected", "paytm_wallet")
                    paymentModel.sendPaymentGateway("paytm_wallet")
                }

                "PhonePe" ->{

                    EventLogger.addEvent(this@PaymentList.context!!, Event.PHONEPE_SELECTED, HashMap<String, Any>())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "phonepe")
                    paymentModel.sendPaymentGateway("phonepe")
                }

                "Ola" -> {

                    // new sends the user through the linking web view first, repeat pays directly,
                    // and any other answer stores the choice and does nothing more.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.OLA_SELECTED, HashMap<String, Any>())

                    sp.addString("payment_type", "ola")
                    sp.addString("payment_selected", "ola")

                    if (sp.getString("user_ola_eligibility") == "new") {

                        EventLogger.addEvent(this@PaymentList.context!!,
                            Event.OLA_NEW_USER,
                            HashMap<String, Any>()
                                             )
                        loadOlaWebView()
                    }
                    else if (sp.getString("user_ola_eligibility") == "repeat") {
                        hideNavigation()
                        paymentModel.sendPaymentGateway("ola")
                    }
                }

                "LazyPay" -> {

                    // new shows the permission pop-up, repeat pays directly, and anything else,
                    // including not_eligible, only shows a toast.
                    EventLogger.addEvent(this@PaymentList.context!!, Event.LAZYPAY_SELECTED, HashMap<String, Any>())

                    sp.addString("payment_type", "lazypay")
                    sp.addString("payment_selected", "lazypay")
                    if (sp.getString("user_lp_eligibility") == "new") {

                        EventLogger.addEvent(this@PaymentList.context!!,
                            Event.LAZYPAY_NEW_USER,
                            HashMap<String, Any>())
                        hideNavigation()
                        showPopUp()
                    } else if (sp.getString("user_lp_eligibility") == "repeat") {
                        hideNavigation()
                        paymentModel.sendPaymentGateway("lazypay")

                    } else
                        Toast.makeText(
                            this@PaymentList.context, "You are not eligible for LazyPay",
                            Toast.LENGTH_SHORT
                                      ).show()
                }

            }
        } catch (e: Exception) {
            // Any exception, such as a null context for the events, ends the choice here with only
            // a stack trace.
            e.printStackTrace()
        }

    }


    /**
     * Runs LoadOlaWebViewTask for this fragment on a background thread, handing it the async
     * context.
     */
    fun loadOlaWebView() {

        doAsync {

            LoadOlaWebViewTask(this@PaymentList).invoke(this)
        }
    }

    /**
     * Swaps the list for the ola_web WebView: stops the screen and poll timers and replaces them
     * with a 60 s limit whose finish reloads a new PaymentList unless updateOlaLink cancels it
     * first.
     */
    fun showOlaWebView() {

        try {

            payment_timer!!.cancel()
            if (eligibilityTimer != null)
                eligibilityTimer!!.cancel()


            ola_transaction_timer = object : CountDownTimer(60000, 1000) {

                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    (activity as MainActivity?)!!.fragmentReplace(PaymentList())
                }
            }.start()

            activity?.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.toolbar_heading)?.text = ""
            activity?.findViewById<RelativeLayout>(R.id.payment_layout)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.logo)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.cart_card)?.visibility = View.GONE
            view!!.findViewById<WebView>(R.id.ola_web)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.back_btn)?.visibility = View.VISIBLE

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the model for the Ola link status of the stored user_phone.
     */
    fun checkStatus() {
        paymentModel.olaLinkStatus(sp.getString("user_phone"))
    }


    /**
     * Empty callback; this screen takes no action on this response.
     */
    override fun updateOlaDebit(res: String?) {

    }

    override fun updateOlaEligibility(res: String?) {

    }

    /**
     * Ends the 60 s linking limit, then on the UI thread hides webview_loader and either pays
     * through olaSuccessPage or shows the failure dialog. showOlaWebView must have run first,
     * since ola_transaction_timer is dereferenced with !!.
     */
    override fun updateOlaLink(res: Boolean) {
        ola_transaction_timer!!.cancel()
        activity!!.runOnUiThread{

        try {

            (activity!!.findViewById(R.id.webview_loader) as ProgressBar).visibility =
                View.GONE
                if (res)
                    olaSuccessPage()
                else
                    handleOlaLinkFail()

            }catch (e: Exception){
            e.printStackTrace()
        }
        }
    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateLpEligibilty(res: String) {

    }


    /**
     * Posts to the UI thread; confirming calls checkeligibility with the stored user_phone,
     * re-hides the bars and closes the pop-up.
     */
    private fun showPopUp() {
        activity!!.runOnUiThread{
            with(aar_lp_dialog.builder(activity!!)) {

                setIsCancellable(true)
                setBodyText("Mobile number & SMS permission required for authentication")
                setOnClickListener {
                    checkeligibility(sp.getString("user_phone"))
                    hideNavigation()
                    hideDialog()
                }
                show()
            }
        }
    }

    /**
     * A new LazyPay user accepts the terms before the OTP screen, which sends the phone again.
     */
    fun checkeligibility(phone: String) {
        // run() executes ShowPopUpRunnable directly on the calling thread rather than starting a
        // new one.
        ShowPopUpRunnable(this).run()
    }

    /**
     * Restarts this screen as a new PaymentList, which parses and polls from scratch, then calls
     * hideError on the activity.
     */
    fun openPayment() {
        (activity as MainActivity?)!!.fragmentReplace(PaymentList())
        (activity as MainActivity?)!!.hideError()
    }


    /**
     * The button labelled OK is wired as the negative one and reopens the payment list; the one
     * labelled Cancel is the positive one and restarts at OtpPhoneFragment.
     */
    fun handleOlaLinkFail(){
        activity!!.runOnUiThread{
            com.shashank.sony.fancydialoglib.FancyAlertDialog.Builder((activity as Activity))
                .setTitle("OLA Link Failed")
                .setBackgroundColor(Color.parseColor("#3C2562"))
                .setMessage("Ola linking failed, please select another payment method or try again later")
                .setNegativeBtnText("OK")
                .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                .setPositiveBtnText("Cancel")
                .setAnimation(com.shashank.sony.fancydialoglib.Animation.POP)
                .isCancellable(true)
                .setIcon(R.drawable.ic_ola, com.shashank.sony.fancydialoglib.Icon.Visible)
                .OnNegativeClicked(object : com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                    override fun OnClick() {
                        openPayment()
                    }
                }).OnPositiveClicked(object : com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                    override fun OnClick() {
                        (activity as MainActivity?)!!.fragmentReplace(OtpPhoneFragment())
                        (activity as MainActivity?)!!.hideError()
                    }
                })
                .build()
        }
    }

    /**
     * Progress and generic alert callbacks are empty; this screen shows its own dialogs instead.
     */
    override fun showProgress(iCancelableFlag: Boolean) {

    }

    override fun showAlertDialog(title: String, msg: String, data: Any, iSuccessFlag: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Shown for a false status or an unreadable gateway response. OK reloads the payment list;
     * Cancel runs an empty handler, leaving the screen as it was.
     */
    override fun handleNetworkError() {
        activity!!.runOnUiThread{


            aar_alertdialog.builder(
                (activity as Activity?)!!
            ).setTitle("Error!")
                .setTitleColor(R.color.red)
                .setMessageColor(R.color.primaryTextColor)
                .setBackgroundColor(R.color.light_green)//AARColor
                .setMessage("Something went wrong please try again.")
                .setNegativeBtnText("Cancel")
                .setPositiveBtnBackground(R.color.light_green) //AarColor
                .setPositiveBtnText("OK")
                .setNegativeBtnBackground(R.color.white)
                .setAnimation(com.shashank.sony.fancydialoglib.Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.failure_cart, com.shashank.sony.fancydialoglib.Icon.Visible)
                .OnPositiveClicked(object :
                    com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                    override fun OnClick() {
                        openPayment()
                    }
                })
                .OnNegativeClicked(object :
                    com.shashank.sony.fancydialoglib.FancyAlertDialogListener {
                    override fun OnClick() {

                    }
                }).build()
        }
    }

    /**
     * After a successful link, logs OLA_LINK_SUCCESS and sends the ola gateway on a background
     * thread; payment_type is still ola from proceedtoPay, so a good response ends at
     * PickProductFragment.
     */
    fun olaSuccessPage() {

        doAsync {
            EventLogger.addEvent(this@PaymentList.context!!, Event.OLA_LINK_SUCCESS, HashMap<String, Any>()
                                )
            paymentModel.sendPaymentGateway("ola")
        }
    }

    /**
     * Routes on the payment_type stored by proceedtoPay; the response only supplies status.
     * Example: a Whatsapp choice stored type upi, so status true opens UpiFragment. A missing
     * status key throws and, like false, ends in handleNetworkError; a type with no branch, such
     * as neuu, gets no navigation.
     */
    override fun updateSendPaymentResponse(response: String) {

        try {
            val obj = JSONObject(response)

            if (obj.getBoolean("status")) {

                if (sp.getString("payment_type") == "qwikcilver") {

                    // Navigation is posted to the UI thread, and activity?. skips it silently if
                    // the fragment is no longer attached.
                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            (activity as MainActivity?)!!.fragmentReplace(ScanCardFragment())
                        }
                    })
                }

                else if (sp.getString("payment_type") == "paytm") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            (activity as MainActivity?)!!.fragmentReplace(Paytm())
                        }
                    })
                }

                else if (sp.getString("payment_type") == "card") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            (activity as MainActivity?)!!.fragmentReplace(CardFragment())
                        }
                    })

                }

                else if (sp.getString("payment_type") == "upi") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            (activity as MainActivity?)!!.fragmentReplace(UpiFragment())
                        }
                    })

                }

                else if (sp.getString("payment_type") == "lazypay") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            // The LazyPay debit success event is logged here, just before moving
                            // to PickProductFragment.
                            EventLogger.addEvent(this@PaymentList.context!!, Event.LAZYPAY_DEBIT_SUCCESS, HashMap<String, Any>())
                            (activity as MainActivity?)!!.fragmentReplace(com.meltevia.loadcell.product.view.PickProductFragment())
                        }
                    })

                }

                else if (sp.getString("payment_type") == "ola") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            EventLogger.addEvent(this@PaymentList.context!!, Event.OLA_DEBIT_SUCCESS, HashMap<String, Any>())
                            (activity as MainActivity?)!!.fragmentReplace(PickProductFragment())
                        }
                    })

                }

                else if (sp.getString("payment_type") == "paytm_wallet") {

                    activity?.runOnUiThread(object : Runnable {
                        public override fun run() {
                            // Compared ignoring case here, unlike the exact checks in
                            // setUpPayment: new opens PaytmWallet, repeat goes straight to
                            // DoorOpenFragment, low_balance and any other value only show a toast.
                            if (sp.getString("user_paytm_eligibility").equals("new", true))
                                (activity as MainActivity?)!!.fragmentReplace(PaytmWallet())
                            else if (sp.getString("user_paytm_eligibility").equals(
                                    "repeat", true)) {
                                (activity as MainActivity?)!!.fragmentReplace(DoorOpenFragment())
                            }
                            else if (sp.getString("user_paytm_eligibility").equals(
                                    "low_balance", true))
                                Toast.makeText(this@PaymentList.context, "Insufficient balance", Toast.LENGTH_SHORT).show()
                            else Toast.makeText(this@PaymentList.context, "Not available", Toast.LENGTH_SHORT)
                                .show()
                        }
                    })


                }

                else if (sp.getString("payment_type") == "razorpay")
                    activity?.runOnUiThread { (activity as MainActivity?)!!.makeRazorpayPayment() }

            } else {
                // A false status shows the same retry dialog as a parse failure.
                handleNetworkError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError()
        }

    }

    override fun updatePendingAmtResponse(response: String) {

    }

    /**
     * Stops the timers whose callbacks navigate or reload, so none fires after the view is gone;
     * payment_timer is dereferenced with !!, which holds once initVariables has run.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {

            payment_timer!!.cancel()
            if (eligibilityTimer != null)
                eligibilityTimer!!.cancel()
            ola_transaction_timer?.cancel()
            errorResetTimer?.cancel()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun updateGetStoredCards(res: String?) {

    }

}
