/*
 * Shows the invoice screen at the end of a sale: it fetches the final order, lists the returned
 * items with the total, and can show collected and balance amounts. initVariables reads the phone,
 * order id and payment type from shared preferences and asks ItemBillingModel for the final order.
 * updateGetSale parses the reply into skulist and total_amount, then hands over to createBill on
 * the UI thread, which shows either the item list or a no-item state. A 15 second idle timer,
 * started when the sale reply arrives and restarted on each layout tap, returns to
 * OtpPhoneFragment. Any parsing or view failure goes through handleNetworkError, which shows the
 * error state and returns to SetupFragment after 10 seconds.
 */
package com.meltevia.loadcell.Door.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SKU
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as the presenter for both ItemBillingModel and PaymentModel; each model is built with this
 * fragment as its callback target.
 */
class ItemBillingFragment : BaseFragment(), ItemBillingPresenter, PaymentPresenter {

    /**
     * Rebuilt by every setUpAdapter call, so it is null until createBill has run with a non-empty
     * skulist.
     */
    private var adapter: CommonRecyclerAdapter<SKU>? = null
    /**
     * Set from the sale reply's total_amount and only shown in createBill.
     */
    internal var total_amount = 0.0

    /**
     * Filled by updateGetSale and read by createBill; only items with an id below 10000 are added.
     */
    internal var skulist: MutableList<SKU>? = ArrayList()
    lateinit var phone: String
    lateinit var order_id: String
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var itemBillingModel: ItemBillingModel
    lateinit var paymentModel: PaymentModel
    lateinit var user_type: String
    /**
     * Created in initVariables but not started there; cancelled in onDestroyView.
     */
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Holds the most recent error countdown so onDestroyView can stop it.
     */
    internal var errorTimer: CountDownTimer? = null


    override fun setLayoutId(): Int {
        return R.layout.fragment_item_billing
    }

    /**
     * Each lookup via activity!! or requireView() can throw; the surrounding catch sends any
     * failure to handleNetworkError().
     */
    override fun initVariables(view: View) {
        try {

            // Hides the status and navigation bars in sticky immersive mode.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            (activity as MainActivity).hideBackBtn()

            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE

            // The heading text is set now but stays hidden until createBill shows a bill with
            // items.
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Thank you!"

            activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.INVISIBLE

            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

            // Both models receive this fragment as their presenter, so their replies come back
            // through the override methods below.
            paymentModel = PaymentModel(context!!, this)
            itemBillingModel = ItemBillingModel(view.context, this)
            sp = SharedPreferenceHelper("Load_cell_data", context)
            phone = sp.getString("user_phone")
            // This stored order id is later replaced by the orderId from a successful sale reply.
            order_id = sp.getString("order_id")

            EventLogger.addEvent(context!!, Event.INVOICE_PAGE_LOADED, HashMap<String, String>())

            // Started once the sale response arrives; returns to the phone screen when idle
            timedOutTimer = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.d("time", millisUntilFinished.toString())
                }

                override fun onFinish() {
                    if (activity != null)
                        (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
                }
            }

            requireView().findViewById<RelativeLayout>(R.id.itembilling_layout).setOnClickListener {
                Log.d("ItemBillingFragment", "Layout click restart timer")
                // Cancelling before starting restarts the full 15 second countdown instead of
                // letting the old one run out.
                timedOutTimer!!.cancel()
                timedOutTimer!!.start()
            }

            // The match ignores case, so "OLA" and "Ola" also read user_ola_eligibility; any other
            // payment type sends the literal string "null", not a Kotlin null.
            if (sp.getString("payment_type").equals("ola", ignoreCase = true)) {
                user_type = sp.getString("user_ola_eligibility")
            } else
                user_type = "null"

            // Needs sp, phone and user_type to be set first, which is why it comes after the
            // preference reads above.
            itemBillingModel.getFinalOrder(sp.getString("payment_type"), phone, user_type)

            requireView().findViewById<Button>(R.id.finish).setOnClickListener {
                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError()
        }

    }

    /**
     * No BaseViewPresenter is given; this fragment works with ItemBillingModel and PaymentModel
     * directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Builds a fresh vertical list with a divider and an empty adapter; createBill fills it
     * afterwards with addAll.
     */
    private fun setUpAdapter() {

        var linearLayoutManager = LinearLayoutManager(getContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(linearLayoutManager)
        val itemDecor = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recyclerView).getContext(),
                linearLayoutManager.getOrientation())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecor)
        val list = ArrayList<SKU>()
        adapter = CommonRecyclerAdapter<SKU>(context, list)
        // The order of these ids sets the order of the views array in populateFrom: index 0 name,
        // 1 quantity, 2 price.
        val resource = intArrayOf(R.id.product_name, R.id.quantity, R.id.price)
        adapter!!.setLayoutTextViews(R.layout.sku_item_list, resource)
        adapter!!.setPopulationListener(object : PopulationListener<SKU> {
            override fun onRowCreate(views: Array<View>?) {

            }

            // The price column shows the line total, not the unit price; for example qty "2" and
            // skuTotal "98" show as "x2" and "₹98".
            override fun populateFrom(row: View, position: Int, sku: SKU, views: Array<View>?) {

                (views!![0] as TextView).text = sku.name
                (views[1] as TextView).text = "x" + sku.qty
                (views[2] as TextView).text = "₹" + sku.skuTotal

            }

            override fun itemClick(position: Int, mView: View) {
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
    }

    /**
     * Touches views, so it must run on the UI thread; updateGetSale posts it with runOnUiThread.
     */
    fun createBill() {

        try {
            EventLogger.addEvent(context!!, Event.INVOICE_GENERATED, HashMap<String, String>())
            // An empty list, whether from a failed reply or because every id was 10000 or more,
            // takes the no-item branch.
            if (skulist != null && skulist!!.size > 0) {

                val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                // The top margin is converted from 50 dp, while the other margins of 10 are raw
                // pixels.
                relativeParams.setMargins(10, dpToPx(50), 10, 10)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutParams(relativeParams)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SimpleDividerItemDecoration(context!!))
                // Must come before addAll, because setUpAdapter replaces the adapter with a new
                // empty one.
                setUpAdapter()
                adapter!!.addAll(skulist!!)
                adapter!!.notifyDataSetChanged()
                requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.total_value).visibility = View.VISIBLE
                // Shows up to two decimals, e.g. 149.0 is shown as "₹149" and 149.5 as "₹149.5".
                requireView().findViewById<TextView>(R.id.total_value).text = "₹" + DecimalFormat("###.##").format(total_amount)

                // Brings back the toolbar heading set in initVariables now that a bill is on
                // screen.
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            } else {
                requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }
    }

    /**
     * Starts the idle timer first, so the screen times out to the phone screen even if parsing
     * later fails.
     */
    override fun updateGetSale(response: String) {
        Log.d("final order", response)
        Log.d("getsale","sale")
        try {
            timedOutTimer!!.start()
            val res = JSONObject(response)
            // Any res value other than "True", ignoring case, shows the no-item state; createBill
            // still runs afterwards.
            if (res.getString("res").equals("True", ignoreCase = true)) {
                order_id = res.getString("orderId")
                total_amount = res.getDouble("total_amount")
                val data_array = res.getJSONArray("skus")

                for (i in 0 until data_array.length()) {
                    val sku = SKU()
                    val data_sku = data_array.getJSONObject(i)
                    // skuid arrives as a string and is parsed to Long; a non-numeric value throws
                    // and ends in handleNetworkError.
                    sku.id = data_sku.getString("skuid").toLong()
                    sku.name = data_sku.getString("name")
                    sku.setSellingPrice(data_sku.getString("unit_price"))
                    sku.skuTotal = data_sku.getString("sku_total")
                    sku.qty = data_sku.getInt("qty").toString()
                    sku.imageUrl = data_sku.getString("image_url")

                    // Keeps only ids below 10000; for example 9999 is listed and 10000 is dropped
                    // from the bill.
                    if (sku.id < 10000)
                        skulist!!.add(sku)
                }

            } else {
                activity!!.runOnUiThread {
                    requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
                }
            }

            // Runs on both branches; after a failed reply skulist stays empty, so createBill shows
            // the same no-item state again.
            activity!!.runOnUiThread { this.createBill() }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }
    }
    /**
     * Fills in the collected amount and the balance; a refund_amt key takes precedence over
     * pending_amt.
     */
    override fun updatePaymentDebit(res: String?) {

        // These defaults are only shown if parsing fails after the balance line was posted;
        // normally both are replaced from the response.
        var collectedAmount: String? = "0"
        var balance: String? = "0"
        try {
            val response = JSONObject(res)
            collectedAmount = response.getString("collected_amt")
            if (response.has("refund_amt")) {
                // With a refund, for example {"collected_amt":"100","refund_amt":"20"}, the label
                // reads "Amount refunded" in green and the values read "₹100" and "₹20".
                activity!!.runOnUiThread {
                    requireView().findViewById<TextView>(R.id.balance_text).text = "Amount refunded"
                    requireView().findViewById<TextView>(R.id.balance_text).setTextColor(Color.GREEN)
                    requireView().findViewById<TextView>(R.id.balance_value).setTextColor(Color.GREEN)
                }

                balance = response.getString("refund_amt")
            } else {
                balance = response.getString("pending_amt")
            }

            // The three posted runnables run in the order they were posted, so the refund styling
            // is applied before the values are filled in.
            activity!!.runOnUiThread {
                // The refund note is hidden only when the balance parses to exactly 0, e.g. "0" or "0.0".
                if (balance!!.toDouble() == 0.0)
                    requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
            }

            activity!!.runOnUiThread{

                requireView().findViewById<TextView>(R.id.amount_text).text = "Amount Collected"
                requireView().findViewById<TextView>(R.id.balance_value).text = "₹$balance"
                requireView().findViewById<TextView>(R.id.amount_value).text = "₹$collectedAmount"

                requireView().findViewById<LoadingDots>(R.id.amount_loader).visibility = View.GONE
                requireView().findViewById<LoadingDots>(R.id.balance_loader).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.amount_value).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.balance_value).visibility = View.VISIBLE

            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }

    }

    /**
     * The message is ignored; every overload and handlePaymentError ends here with the same error
     * screen.
     */
    override fun handleNetworkError(message: String?) {

        // Skipped when the fragment is detached, so no UI change or return timer happens then.
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                    // The invoice_text view stays visible here as the error notice, while the bill
                    // and no-item views are hidden.
                    requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.no_item).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE

                    // Returns to the setup screen after the error has been shown
                    errorTimer = object : CountDownTimer(10000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // The formatted seconds are computed on every tick but not shown
                            // anywhere.
                            val text = String.format("%02d", millisUntilFinished / 1000)
                        }

                        // Replaces this screen with SetupFragment and then calls hideError on the
                        // activity.
                        override fun onFinish() {
                            (activity as MainActivity).fragmentReplace(SetupFragment())
                            (activity as MainActivity).hideError()
                        }
                    }.start()

                }
            })
        }


    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the idle and error timers so they cannot replace fragments after this view is gone.
        timedOutTimer!!.cancel()
        errorTimer?.cancel()
    }

    /**
     * Payment errors share the network error screen and its return to setup.
     */
    override fun handlePaymentError(message: String?) {
        handleNetworkError("")
    }

    override fun handleNetworkError() {
        handleNetworkError("")
    }

    /**
     * Progress is handled by the loader views in the layout, which createBill, updatePaymentDebit
     * and handleNetworkError hide directly, so this callback does nothing.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * The remaining PaymentPresenter callbacks are left empty; updatePaymentDebit is the only
     * payment reply this screen shows.
     */
    override fun updateSendPaymentResponse(res: String) {

    }

    override fun updatePendingAmtResponse(res: String) {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateLpEligibilty(res: String) {

    }

    override fun updateOlaLink(res: Boolean) {

    }

    override fun updateOlaEligibility(res: String?) {

    }

    override fun updateOlaDebit(res: String?) {

    }

    override fun updateGetStoredCards(response: String?) {

    }
}
