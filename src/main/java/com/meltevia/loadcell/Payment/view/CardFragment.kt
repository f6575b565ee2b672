/*
 * Runs the card payment screen: it reads the amount, phone and saved cards from shared
 * preferences, lets the user pay with a new card through CardForm or with a saved card plus CVV,
 * and passes a JSON request to CardModel. CardModel reports back through the CardPresenter
 * methods. A successful pay reply gives a URL that is opened in the WebView. paymentSuccess then
 * shows a result panel whose five-second timer moves on to product picking or back to the payment
 * list. A two-minute idle timer, restarted by most button presses, also returns to the payment
 * list, and cancelTimers stops every timer and the current dialog before any screen change.
 */
package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.CardModel
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.Payment.view.cardform.Card
import com.meltevia.loadcell.Payment.view.cardform.CardForm
import com.meltevia.loadcell.Payment.view.cardform.OnPayBtnClickListner
import com.meltevia.loadcell.Payment.view.cardform.OnSavedCardBtnClickListner
import com.meltevia.loadcell.Pojos.Cards
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the CardPresenter handed to CardModel, so the pay and delete replies arrive in the
 * update and handle methods below.
 */
class CardFragment : BaseFragment(), CardPresenter {

    /**
     * Replaced with a fresh adapter each time setupAdapter runs.
     */
    internal var adapter: CommonRecyclerAdapter<Cards>? = null
    /**
     * Assigned in initVariables; pay or delete calls made before that throw, because the property
     * is lateinit.
     */
    internal lateinit var cardModel: CardModel

    lateinit var sp: SharedPreferenceHelper
    /**
     * Two-minute idle timeout for the whole screen.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Holds only the most recently created dialog, because each alert method overwrites it, so
     * cancelTimers and onDestroyView can dismiss only that one.
     */
    internal lateinit var alertCreate: AlertDialog
    /**
     * Set from the pay reply just before the WebView loads it.
     */
    internal var url = ""
    /**
     * Token of the card the user agreed to delete, read again when the server confirms so it can
     * be removed from stored_cards.
     */
    internal lateinit var cardDelete: String

    lateinit var imm: InputMethodManager
    /**
     * Total charged: pending amount plus calculated price, or the calculated price alone when
     * nothing is pending.
     */
    private var cardAmount = 0.0

    private var cardSuccessTimer: CountDownTimer? = null
    internal var cardfailedTimer: CountDownTimer? = null
    /**
     * Cancelled by cancelTimers and by paymentSuccess.
     */
    internal var juspay_transaction_timer: CountDownTimer? = null
    private var phone: String? = null
    internal var vipTimer: CountDownTimer? = null
    /**
     * True only when the preference flag is set and cardAmount is at most threshold; with
     * threshold 200, an amount of 150 gives true and 250 gives false.
     */
    internal var isVipEnabled: Boolean = false

    /**
     * Card number of the chosen saved card and the key into map; an empty string means no card is
     * chosen.
     */
    internal var lastSelected: String = ""
    /**
     * Parsed by updateUI; the saved-cards button checks its length to decide between an alert and
     * the list.
     */
    private lateinit var storedCards: JSONArray
    private var cardList = ArrayList<Cards>()
    /**
     * Keyed by card_number, so two stored cards with the same number leave only the later one
     * here, although both stay in cardList.
     */
    var map = HashMap<String, Cards>()
    /**
     * Prints at most one decimal and drops a trailing zero, so 150.0 shows as "150" and 99.5 as
     * "99.5".
     */
    internal var df = DecimalFormat("###.#")
    /**
     * Default of 200, replaced by the vipThreshold preference in initVariables.
     */
    internal var threshold = 200

    override fun setLayoutId(): Int {
        return R.layout.fragment_cards
    }

    /**
     * No view presenter; the screen talks to CardModel directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }




    /**
     * Builds the whole screen in one pass: toolbar, amount, timers and click handlers, and finally
     * updateUI to choose the first panel. Everything sits in one try, so an exception, such as a
     * price string that is not a number, stops setup at that point and is only printed.
     */
    override fun initVariables(view: View) {
        try{

            hideNavigation()
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            imm =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE ) as InputMethodManager
            // Going back asks to cancel the payment; cancelling returns to PaymentList (the door
            // screen, PickProductFragment, only follows a paid card).
            activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(CardFragmentInitVariablesClick(this))

            // Records that the card page opened, with no extra fields.
            EventLogger.addEvent(context!!, Event.JUSPAY_PAGE_LOADED, HashMap())

            // The amount, phone, order id, VIP settings and stored cards below are all read from
            // this preference file.
            sp = SharedPreferenceHelper("Load_cell_data", context)

            //hide time out layout
            requireView().findViewById<RelativeLayout>(R.id.cards_timedout_layout).visibility =
                    View.GONE

            // A string comparison: pending "20.0" with price "130.0" gives 150.0 and the heading
            // "Pay ₹150 using card". Any pending text other than exactly "0.0", such as "0", still
            // takes this branch and adds its value.
            if (sp.getString("user_pending_amt") != "0.0") {
                cardAmount = sp.getString("user_pending_amt").toDouble() + sp.getString("calculated_price").toDouble()

                activity!!.findViewById<TextView>(R.id.toolbar_heading)
                    .setText("Pay ₹" + df.format(cardAmount) + " using card")
            } else {
                cardAmount = sp.getString("calculated_price").toDouble()

                activity!!.findViewById<TextView>(R.id.toolbar_heading)
                    .setText("Pay ₹" + df.format(cardAmount) + " using card")
            }

            phone = sp.getString("user_phone")

            threshold = sp.getInt("vipThreshold")
            val isVipEnabledPrefs = sp.getBoolean("isVipEnabled")
            isVipEnabled = isVipEnabledPrefs && cardAmount <= threshold

            // Ticks every second but does nothing on a tick; after 120000 ms it logs a timeout and
            // returns to PaymentList.
            countDownTimer = object : CountDownTimer(120000, 1000) {

                override fun onTick(millisUntilFinished: Long) {


                }

                override fun onFinish() {
                    try {
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                        (activity as MainActivity).fragmentReplace(PaymentList())
                        (activity as MainActivity).hideError()
                    }catch (e:Exception){e.printStackTrace()}
                }
            }
            // Started at once, so idle time is counted from the moment the page opens.
            countDownTimer?.start()

            // Passes this fragment as the presenter that receives the model's replies.
            cardModel = CardModel(view.context, this)


            requireView().findViewById<CardForm>(R.id.card_form).setPayBtnClickListner(object : OnPayBtnClickListner {

                override fun onClick(card: Card) {

                    // Stops the idle timer and any dialog, so the two-minute timeout cannot switch
                    // screens while the gateway request is pending.
                    cancelTimers()

                    // The request fields come from the form's getCard() result.
                    val formCard: Card = requireView().findViewById<CardForm>(R.id.card_form).getCard()

                    // Hides the form and shows the loader until updatePayByCardResponse opens the
                    // WebView or shows an alert.
                    requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.card_gateway_loader).visibility = View.VISIBLE
                    requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE

                    val jObj = JSONObject().apply {
                        put("name_on_card", formCard.name)
                        put("card_exp_month", formCard.expMonth.toString())
                        put("card_exp_year", formCard.expYear.toInt().toString())
                        put("card_number", formCard.number)
                        put("card_security_code", formCard.cvc)
                        put("orderId", sp.getString("order_id"))
                        put("mobile", sp.getString("user_phone"))
                        // amount is the full total and pre_auth only the calculated price; with 20
                        // pending and a price of 130, amount is 150.0 and pre_auth is "130.0".
                        put("amount", cardAmount)
                        put("pre_auth", sp.getString("calculated_price"))
                        // Whether the form asks for this card to be saved.
                        put("save_to_locker", requireView().findViewById<CardForm>(R.id.card_form).getSaveCard())
                        put("imei", sp.getString("imei"))



                        // Adds payment_gateway only when payment_selected holds that exact value;
                        // otherwise the key is absent.
                        if (sp.getString("payment_selected").equals("sodexo")) {
                            put("payment_gateway", "sodexo")
                        }
                    }
                    cardModel.payByCard(jObj)
                }
            })


            // Restarts the two-minute timer, then shows an alert or the list based on the
            // storedCards array parsed by updateUI.
            requireView().findViewById<CardForm>(R.id.card_form).setSavedcardsBtnClickListener(object : OnSavedCardBtnClickListner{
                override fun onClick() {
                    countDownTimer?.cancel()
                    countDownTimer?.start()
                    if(storedCards.length()==0){
                        showAlert("No cards are saved for this mobile number.")
                    }else{
                        showSavedCards()
                    }
                }

            })

            //use a new card button clicked
            requireView().findViewById<TextView>(R.id.btn_use_new_card).setOnClickListener {
                // Clears timers and dialogs, then starts a fresh two-minute count for the new-card
                // form.
                cancelTimers()
                countDownTimer?.cancel()
                countDownTimer?.start()
                showAddNewCard()
            }

            // Pays with the chosen saved card after three checks, each with its own toast: a card
            // must be chosen, its CVV must be longer than two characters, and it must be numeric.
            // For example "12" asks for a CVV, "12a" is rejected as invalid, and "123" sends the
            // request.
            requireView().findViewById<Button>(R.id.makePayment).setOnClickListener {
                cancelTimers()
                countDownTimer?.cancel()
                countDownTimer?.start()

                if(lastSelected.isNotEmpty()){
                    // getValue throws if the key is missing; getStoredCards clears lastSelected
                    // when the chosen card is no longer stored.
                    val card: Cards = map.getValue(lastSelected)
                    if(card.card_security_code!!.length > 2){
                        // StringUtils.isNumeric accepts only digit characters.
                        if(StringUtils.isNumeric(card.card_security_code)){
                            // A saved card is identified by its token, so no number, name or
                            // expiry is sent.
                            val jObj = JSONObject().apply {
                                put("card_token", card.card_token.toString())
                                put("card_security_code", card.card_security_code)
                                put("orderId", sp.getString("order_id"))
                                put("mobile", sp.getString("user_phone"))
                                put("amount", cardAmount)
                                put("pre_auth", sp.getString("calculated_price"))
                            }
                            cardModel.payByCard(jObj)

                        }else{
                            Toast.makeText(
                                    context,
                                    "Invalid CVV number. Please enter the 3 digit number mentioned on back of your card.",
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }else{
                        Toast.makeText(
                                context,
                                "Enter cvv to continue the payment",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }else{
                    Toast.makeText(
                            context,
                            "Please select a card and enter cvv to continue the payment",
                            Toast.LENGTH_LONG
                    ).show()
                }
            }


            // Five-second countdown on the result panel; at 4000 ms left the label reads "00:04
            // sec left". When it ends, the product picker opens.
            cardSuccessTimer = object : CountDownTimer(5000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    requireView().findViewById<TextView>(R.id.timed_out_timer).text = "00:$strSec sec left"

                }

                override fun onFinish() {
                    cancelTimers()

                    (activity as MainActivity).fragmentReplace(PickProductFragment())
                    (activity as MainActivity).hideError()
                }
            }

            // Same countdown as the success timer, but on finish it logs a timeout event and
            // returns to PaymentList.
            cardfailedTimer = object : CountDownTimer(5000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    val strSec = String.format("%02d", millisUntilFinished / 1000)
                    requireView().findViewById<TextView>(R.id.timed_out_timer).text = "00:$strSec sec left"

                }

                override fun onFinish() {

                    cancelTimers()

                    EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                    (activity as MainActivity).fragmentReplace(PaymentList())
                    (activity as MainActivity).hideError()
                }
            }
            // Fifteen-second countdown shown in vip_timer; when it ends it logs a timeout and
            // opens OtpPhoneFragment. Both callbacks catch exceptions, so a missing view does not
            // crash the tick.
            vipTimer = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val strSec = String.format("%02d", millisUntilFinished / 1000)
                        requireView().findViewById<TextView>(R.id.vip_timer)?.text = "00:$strSec sec left"
                    }catch (e:Exception){e.printStackTrace()}

                }

                override fun onFinish() {
                    try {
                        cancelTimers()

                        EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                        (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                        (activity as MainActivity).hideError()
                    }catch (e:Exception){e.printStackTrace()}
                }
            }


            // Picks the saved-cards list or the new-card form based on stored_cards.
            updateUI()

        }catch (e:Exception){e.printStackTrace()}

    }

    /**
     * Cancels all five timers before touching the dialog. If alertCreate was never assigned,
     * reading it throws, and the empty catch absorbs that error after the timers have already
     * stopped.
     */
    fun cancelTimers() {
        try{
            countDownTimer?.cancel()
            juspay_transaction_timer?.cancel()
            cardSuccessTimer?.cancel()
            cardfailedTimer?.cancel()
            vipTimer?.cancel()
            if (alertCreate.isShowing)
                alertCreate.dismiss()
        }catch (e:Exception){}


    }

    /**
     * Stops the timers before the view goes away, because their callbacks call requireView and
     * cast activity.
     */
    override fun onDestroyView() {
        try {
            cancelTimers()

            if (alertCreate.isShowing)
                alertCreate.dismiss()
        }catch (e :Exception){}
        super.onDestroyView()


    }

    /**
     * Builds the dialog on the UI thread so model callbacks can call it. It cannot be cancelled
     * and has a single Ok button, and it becomes the dialog that cancelTimers dismisses.
     */
    private fun showAlert(msg: String) {
        activity!!.runOnUiThread {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(msg)
            alert.setCancelable(false)
            alert.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            alertCreate = alert.create()
            alertCreate.show()
        }
    }

    /**
     * Same dialog as showAlert, used for delete failures.
     */
    private fun showDeleteErrorAlert(msg: String) {
        activity!!.runOnUiThread(
                Runnable{
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle(msg)
                    alert.setCancelable(false)
                    alert.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    alertCreate = alert.create()
                    alertCreate.show()
                })
    }

    /**
     * On Yes, stores the token in cardDelete and asks CardModel to delete it; the result comes
     * back through updateDeleteCardResponse or handleDeleteCardError.
     */
    fun showCardDeleteAlert(msg: String, cardToken: String) {
        activity!!.runOnUiThread {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(msg)
            alert.setCancelable(false)
            alert.setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
                // remembered so the stored copy can be removed once the server confirms
                cardDelete = cardToken
                val jObj = JSONObject()
                jObj.put("card_token", cardToken)
                cardModel.deleteCard(cardToken)
            })
            alert.setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            alertCreate = alert.create()
            alertCreate.show()
        }
    }

    /**
     * Re-reads stored_cards into the storedCards field; an empty array shows the new-card form,
     * anything else the saved list.
     */
    private fun updateUI() {
        val cards = sp.getString("stored_cards")
        storedCards =
                JSONArray(cards)
        if (storedCards.length() == 0) {
            showAddNewCard()
        } else {
            showSavedCards()
        }
    }

    /**
     * Swaps the form for the saved-cards section, then fills the list.
     */
    private fun showSavedCards() {
        activity!!.runOnUiThread {
            requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.VISIBLE
            requireView().findViewById<CardForm>(R.id.card_form).visibility = View.GONE
            requireView().findViewById<View>(R.id.layout_saved_cards).visibility = View.VISIBLE
            getStoredCards()
        }
    }

    /**
     * Parses stored_cards again into a local array and rebuilds cardList and map from scratch, so
     * the list always matches the preference.
     */
    private fun getStoredCards() {
        val cards = sp.getString("stored_cards")
        val storedCards =
                JSONArray(cards)
        map = hashMapOf()
        cardList = ArrayList()
        val stored_cards_len = storedCards.length()
        for (i in 0 until stored_cards_len) {
            val c = storedCards.getJSONObject(i)
            val card = Cards()
            card.card_number= c.optString("card_number")
            card.card_brand= c.optString("card_brand")
            card.card_exp_month= c.optString("card_exp_month")
            card.card_exp_year= c.optString("card_exp_year")
            card.card_token= c.optString("card_token")
            card.name_on_card= c.optString("name_on_card")
            cardList.add(card)
            map[card.card_number!!] = card

        }
        // A deleted card can no longer stay the one chosen for paying.
        if (!map.containsKey(lastSelected)) lastSelected = ""
        // With no cards, it falls back to the new-card form after a short toast.
        if (cardList.size == 0) {
            activity!!.runOnUiThread {
                Toast.makeText(context, "No card are stored", Toast.LENGTH_SHORT).show()
                showAddNewCard()
            }
        } else {
            // A new adapter is built for each listing, so rows and CVVs typed for an earlier list
            // are not reused.
            setupAdapter()
            adapter!!.addAll(cardList)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Keeps every stored card whose token differs from card_token, saves the result and redraws.
     * With cards A, B and C, deleting B's token leaves A and C; removing the last card leaves an
     * empty array, so updateUI shows the form.
     */
    private fun deleteCardInStoredCards(card_token: String) {
        val cards = sp.getString("stored_cards")
        val storedCards =
                JSONArray(cards)
        val resultCards = JSONArray()

        val stored_cards_len = storedCards.length()
        for (i in 0 until stored_cards_len) {
            val cardObj = storedCards.getJSONObject(i)
            if (!cardObj.optString("card_token").equals(card_token)) {
                resultCards.put(cardObj)
            }
        }
        sp.addString("stored_cards", resultCards.toString())
        updateUI()
    }

    /**
     * The ids array fixes the views order: 0 radio, 1 number, 2 holder name, 3 issuer image, 4 CVV
     * field, 5 bin. populateFrom reads positions 0, 1, 2 and 4.
     */
    private fun setupAdapter() {
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.saved_cards).layoutManager = linearLayoutManager

        adapter = CommonRecyclerAdapter(context, arrayListOf())

        val ids =
                intArrayOf(R.id.card_rb, R.id.saved_card_number, R.id.card_holder_name, R.id.card_issuer_img, R.id.saved_cvv, R.id.bin)

        adapter!!.setLayoutTextViews(R.layout.item_stored_cards_list, ids)
        adapter!!.setPopulationListener(object : PopulationListener<Cards> {
            override fun populateFrom(v: View, position: Int, row: Cards, views: Array<View>) {
                (views[1] as TextView).text = row.card_number
                (views[2] as TextView).text = row.name_on_card

                // selecting a card makes it the one used by the pay button
                val radio = views[0] as RadioButton
                // The row is checked only when it holds the chosen card.
                radio.isChecked = row.card_number == lastSelected
                radio.setOnClickListener {
                    lastSelected = row.card_number ?: ""
                }

                // A recycled row first drops the watcher of the card it showed before.
                (views[4].tag as? TextWatcher)?.let { (views[4] as EditText).removeTextChangedListener(it) }
                (views[4] as EditText).addTextChangedListener(object : TextWatcher {
                    // Stores the typed CVV on the row's Cards object; the pay button later reads
                    // card_security_code from the map entry for lastSelected.
                    override fun afterTextChanged(s: Editable?) {
                        row.card_security_code = s.toString()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }.also { views[4].tag = it })

                // A long press offers deletion; a null token is passed as an empty string.
                v.setOnLongClickListener {
                    showCardDeleteAlert("Do you want to delete this card?", row.card_token ?: "")
                    true
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.saved_cards).adapter = adapter
    }

    /**
     * Shows the new-card form and hides the saved list and the WebView.
     */
    private fun showAddNewCard() {
        activity!!.runOnUiThread {
            requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            requireView().findViewById<View>(R.id.layout_saved_cards).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.VISIBLE
            requireView().findViewById<CardForm>(R.id.card_form).visibility = View.VISIBLE
        }
    }

    /**
     * Hides the loader and the card panels, enables JavaScript and loads url. Setting a
     * WebViewClient keeps page navigation inside this WebView.
     */
    private fun showWebView() {
        activity!!.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.card_gateway_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.GONE
            val webView = requireView().findViewById<WebView>(R.id.cards_webview)
            webView.visibility = View.VISIBLE
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            webView.loadUrl(url)
        }
    }

    /**
     * A reply with success true stores url and shows the WebView. A false reply shows the server's
     * message, and unparsable JSON or a missing key shows the generic gateway error.
     */
    override fun updatePayByCardResponse(res: String?) {
        Log.d("juspay card response", res)
        try {
            val response = JSONObject(res)
            if (response.getBoolean("success")) {
                url = response.getString("url")
                activity!!.runOnUiThread(ShowWebViewTask(this))
            } else {
                showAlert(response.getString("message"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert("Error connecting to payment gateway.\nTry other payment types.")
        }
    }

    /**
     * On success, shows a toast and removes cardDelete from stored_cards on the UI thread, which
     * also redraws the list. Any other reply, or one that fails to parse, shows the delete error
     * alert.
     */
    override fun updateDeleteCardResponse(res: String?) {
        try {
            val response = JSONObject(res)
            Log.d("juspay delete card res", res)
            if (response.getBoolean("success")) {
                activity!!.runOnUiThread {
                    Toast.makeText(context, "Card deleted successfully", Toast.LENGTH_LONG).show()
                    deleteCardInStoredCards(cardDelete)
                }
            } else {
                showDeleteErrorAlert("Error deleting card, please try later.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showDeleteErrorAlert("Error deleting card, please try later.")
        }
    }

    /**
     * Called by the model when the delete request fails.
     */
    override fun handleDeleteCardError() {
        showDeleteErrorAlert("Error deleting card, please try later.")
    }

    /**
     * Called by the model when the pay request fails.
     */
    override fun handlePayByCardError() {
        showAlert("Error connecting to payment gateway\nTry other payment types.")
    }

    /**
     * Left empty; progress during payment is shown through card_gateway_loader instead.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(
            title: String,
            msg: String,
            jsonResponse: Any,
            isSuccess: Boolean
    ) {
    }


    /**
     * Called with the payment outcome: it hides the WebView, shows the result panel and starts the
     * five-second success or failure timer, which decides the next screen.
     */
    fun paymentSuccess(status: Boolean) {
        juspay_transaction_timer!!.cancel()

        activity!!.runOnUiThread {
            requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_timedout_layout).visibility = View.VISIBLE
            if (status) {
                cardSuccessTimer?.start()
            } else {
                cardfailedTimer?.start()
            }
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, with the layout kept stable
     * behind them; any error is only printed.
     */
    fun hideNavigation() {
        try {
            activity?.window?.decorView?.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
