/*
 * Shows a post-sale invoice that compares the items proposed before the sale, read as JSON from
 * shared preferences, with the SKUs of the final order returned by the server. initVariables sets
 * up the screen and timers and requests the final order. updateGetSale parses the response into
 * skulist and then calls createBill on the UI thread, which runs setUpAdapter and getItemList to
 * build one list of proposed rows followed by extra rows, each marked with a PlaceHolder name.
 * Payment amounts arrive separately through updatePaymentDebit or handlePaymentError. Two
 * CountDownTimers drive navigation: a 15-second inactivity timer that returns to OtpPhoneFragment
 * and restarts on any tap on the layout, and a 10-second error timer from handleNetworkError that
 * returns to SetupFragment; both clear the stored selected_product_list first, and both are
 * cancelled in onDestroyView.
 */
package com.meltevia.loadcell.Door.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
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
import com.meltevia.loadcell.Pojos.Product.FinalItemSKU
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SKU
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * The callbacks below reach their views through view!! and activity!!, so they expect the fragment
 * to be attached and its view to exist when they run.
 */
class ProposedItemBillingFragment : BaseFragment(), ItemBillingPresenter {

    val TAG = "ProposedItemBillingFrag"
    internal lateinit var itemBillingModel: ItemBillingModel

    /**
     * Set only by handleNetworkError, so it stays null until the first error.
     */
    internal var errorTimer: CountDownTimer? = null
    /**
     * Created in initVariables, first started when the sale response arrives, and restarted on
     * each tap on the layout.
     */
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Order total from a successful sale response, shown by createBill; it stays 0.0 when the
     * response fails.
     */
    internal var total_amount = 0.0
    lateinit var phone: String
    lateinit var order_id: String
    lateinit var sp: SharedPreferenceHelper
    /**
     * Final-order SKUs filled by updateGetSale. It is appended to and never cleared, and
     * getItemList sets the ids of matched entries to 0L.
     */
    internal var skulist: MutableList<SKU>? = ArrayList<SKU>()
    /**
     * Becomes true once the first EXTRA row is bound, so the extra label appears on that row only.
     */
    private var extraVisible: Boolean = false
    private var adapter: CommonRecyclerAdapter<FinalItemSKU>? = null
    /**
     * Formats amounts with at most one decimal and no forced zeros: 12.0 gives "12" and 12.34
     * gives "12.3".
     */
    internal var df = DecimalFormat("###.#")
    /**
     * Proposed items parsed by getProposedProductList; getItemList sets the ids of matched entries
     * to 0L.
     */
    internal var productList: ArrayList<SKU>? = null
    /**
     * Rebuilt by getItemList as proposedItemList followed by extraItemList, which is the order the
     * adapter shows.
     */
    internal var finalItemList: ArrayList<FinalItemSKU>? = null
    internal var proposedItemList: ArrayList<FinalItemSKU>? = null
    internal var extraItemList: ArrayList<FinalItemSKU>? = null

    /**
     * Row markers stored by name in FinalItemSKU.placeholder: STRIKE_QUANTITY for a proposed row
     * whose quantity changed, STRIKE_WHOLE for a proposed row missing from the sale, EXTRA for
     * sold quantities that differ from the proposal, and NULL for an exact match.
     */
    enum class PlaceHolder {
        STRIKE_QUANTITY,
        STRIKE_WHOLE,
        EXTRA,
        NULL
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_proposed_item_billing
    }

    /**
     * Returns no BaseViewPresenter; server calls go through itemBillingModel instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The whole setup runs inside one try block, so an exception at any step, such as an activity
     * that is not a MainActivity, skips every later step, including the final order request and
     * both click listeners.
     */
    override fun initVariables(view: View) {
        try {

            val currentActivity = activity
            if (currentActivity != null && currentActivity.getWindow() != null && currentActivity.getWindow().getDecorView() != null) {
                val decorView = currentActivity.getWindow().getDecorView()
                // Hides the status and navigation bars in sticky immersive mode and lays the
                // content out beneath them.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            (activity as MainActivity).hideBackBtn()

            // The heading is set to "Thank you!" but kept invisible; createBill makes it visible
            // only when the sale has items.
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity!!.findViewById<View>(R.id.toolbar_heading) as TextView).text = "Thank you!"
            (activity!!.findViewById<View>(R.id.toolbar_heading) as TextView).visibility = View.INVISIBLE



            // The model receives this fragment as its ItemBillingPresenter.
            itemBillingModel = ItemBillingModel(view.context, this)
            // phone and order_id come from the Load_cell_data preferences; updateGetSale later
            // replaces order_id with the orderId from the response.
            sp = SharedPreferenceHelper("Load_cell_data", context)
            phone = sp.getString("user_phone")
            order_id = sp.getString("order_id")

            EventLogger.addEvent(context!!, Event.INVOICE_PAGE_LOADED, HashMap<String, Any>())
            // A 15-second inactivity timer that ticks once a second. It is not started here:
            // updateGetSale starts it, and taps restart it.
            timedOutTimer = object : CountDownTimer(1000 * 15, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    Log.d("time", millisUntilFinished.toString())
                }

                override fun onFinish() {
                    // Clears the stored selection before going back to OtpPhoneFragment; the
                    // activity check skips navigation once the fragment is detached.
                    sp.addString("selected_product_list", "")
                    if (activity != null) {
                        (activity as MainActivity?)!!.fragmentReplace(OtpPhoneFragment())
                    }
                }
            }

            this.view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout).setOnClickListener(object : View.OnClickListener {


                override fun onClick(v: View) {
                    // Any tap on the layout cancels the countdown and starts the full 15 seconds
                    // again.
                    Log.d("ItemBillingFragment", "Layout click restart timer")
                    timedOutTimer!!.cancel()
                    timedOutTimer!!.start()
                }
            })


            // Requests the final order for the stored payment type and phone.
            val type = sp.getString("payment_type")
            itemBillingModel.getFinalOrder(type, phone, "null")
            this.view!!.findViewById<Button>(R.id.proposed_finish).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Finish clears the stored selection and goes back to OtpPhoneFragment without
                    // waiting for the timer.
                    sp.addString("selected_product_list", "")
                    (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                    (activity!! as MainActivity).hideError()
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds finalItemList through getItemList first, then installs a new adapter with an empty
     * list; createBill adds the items afterwards. Binding depends on the order of ids: index 0 is
     * the name, 1 the quantity, 2 the price and 3 the extra label.
     */
    private fun setUpAdapter() {
        getItemList()
        val layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).addItemDecoration(DividerItemDecoration(view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).context, layoutManager.orientation))

        adapter = CommonRecyclerAdapter(context, ArrayList<FinalItemSKU>())
        val ids = intArrayOf(R.id.product_name, R.id.quantity, R.id.price, R.id.extra_label)
        adapter!!.setLayoutTextViews(R.layout.sku_item_list, ids)
        adapter!!.setPopulationListener(object : PopulationListener<FinalItemSKU> {
            // Quantity is parsed as an integer and prefixed with "x", so "3" shows as x3; the
            // price goes through df and gets a rupee sign.
            override fun populateFrom(rowView: View, position: Int, item: FinalItemSKU, views: Array<View?>?) {
                (views!![0] as TextView).text = item.name
                (views[1] as TextView).text = "x" + Integer.parseInt(item.quantity)
                (views[2] as TextView).text = "\u20B9" + df.format(java.lang.Double.parseDouble(item.skuTotal))
                // Both strike markers cross out the name, quantity and price; paintFlags is
                // replaced outright, not combined with existing flags.
                if (item.placeholder == PlaceHolder.STRIKE_WHOLE.name || item.placeholder == PlaceHolder.STRIKE_QUANTITY.name) {
                    (views[0] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    (views[1] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    (views[2] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                } else if (item.placeholder == PlaceHolder.EXTRA.name && !extraVisible) {
                    extraVisible = true
                    (views[3] as TextView).visibility = View.VISIBLE
                    (views[3] as TextView).setTextColor(resources.getColor(R.color.green))

                }

            }

            override fun onRowCreate(rowViews: Array<View?>?) {

            }

            override fun itemClick(position: Int, mView: View) {

            }
        })

        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).adapter = adapter

    }

    /**
     * Returns early through handleNetworkError when a quantity gap is too large, leaving the lists
     * built so far. Otherwise every proposed item ends up as a NULL, STRIKE_QUANTITY or
     * STRIKE_WHOLE row, and every sold quantity not matched exactly ends up as an EXTRA row.
     */
    private fun getItemList() {

        getProposedProductList()
        proposedItemList = ArrayList()
        extraItemList = ArrayList()
        finalItemList = ArrayList()
        // Match proposed items against the sold SKUs; a quantity gap of 10 or more is treated as an error
        for (productItem in productList!!) {
            var finalItem = FinalItemSKU()
            for (sku in skulist!!) {
                // A match needs both the same id and the same name.
                if (productItem.id == sku.id && productItem.name.equals(sku.name)) {
                    // Example: proposed qty 3 against sold qty 15 is a gap of 12, so the error
                    // screen is shown and no more rows are built; 3 against 5 is a gap of 2, and
                    // matching goes on.
                    if (Math.abs(Integer.parseInt(sku.qty) - Integer.parseInt(productItem.qty)) >= 10) {
                        handleNetworkError("")
                        return
                    }
                    finalItem.id = productItem.id.toString()
                    finalItem.name = productItem.name
                    finalItem.quantity = productItem.qty
                    finalItem.skuTotal = productItem.skuTotal.toString()
                    // Quantities are compared as strings, and both come from Int.toString, so
                    // equal numbers give equal strings. A change yields two rows: proposed 3 and
                    // sold 2 give a struck-out x3 row plus an extra x2 row.
                    if (productItem.qty != sku.qty) {
                        finalItem.placeholder = PlaceHolder.STRIKE_QUANTITY.name
                        proposedItemList!!.add(finalItem)
                        finalItem = FinalItemSKU()
                        finalItem.id = sku.id.toString()
                        finalItem.name = sku.name
                        finalItem.quantity = sku.qty
                        finalItem.skuTotal = sku.skuTotal!!
                        finalItem.placeholder = PlaceHolder.EXTRA.name
                        extraItemList!!.add(finalItem)
                    } else {
                        finalItem.placeholder = PlaceHolder.NULL.name
                        proposedItemList!!.add(finalItem)
                    }
                    // Zeroing both ids marks the pair as matched, so the leftover passes below
                    // skip them.
                    productItem.id = 0L
                    sku.id = 0L
                    break
                } else if (productItem.id != sku.id && Integer.parseInt(sku.qty) >= 10 && productList!!.none { it.id == sku.id }) {
                    handleNetworkError("")
                    return
                }
            }
        }
        // Proposed items whose id is still nonzero or null were not sold and become STRIKE_WHOLE
        // rows. The toString of an enum constant equals its name, so populateFrom's name
        // comparison still matches.
        if (productList!!.size != 0) {
            for (productItem in productList!!) {
                if (productItem.id == null || productItem.id != 0L) {
                    val finalItem = FinalItemSKU()
                    finalItem.id = productItem.id.toString()
                    finalItem.name = productItem.name
                    finalItem.quantity = productItem.qty
                    finalItem.skuTotal = productItem.skuTotal.toString()
                    finalItem.placeholder = PlaceHolder.STRIKE_WHOLE.toString()
                    proposedItemList!!.add(finalItem)
                }
            }
        }
        // Sold SKUs left unmatched become EXTRA rows.
        if (skulist!!.size != 0) {

            for (sku in skulist!!) {
                if (sku.id == null || sku.id != 0L) {
                    val finalItem = FinalItemSKU()
                    finalItem.id = sku.id.toString()
                    finalItem.name = sku.name
                    finalItem.quantity = sku.qty
                    finalItem.skuTotal = sku.skuTotal!!
                    finalItem.placeholder = PlaceHolder.EXTRA.name
                    extraItemList!!.add(finalItem)
                }
            }
        }

        finalItemList!!.addAll(proposedItemList!!)
        finalItemList!!.addAll(extraItemList!!)

    }

    /**
     * Parses the proposed_item_list preference, a JSON object with a skus array, into productList.
     * A missing skuid gives 0L, a missing sku_total gives "0.0", and a missing qty gives "0". If
     * the string or its array cannot be read, productList keeps its previous value, which is null
     * the first time; a failure inside the loop leaves the items parsed so far.
     */
    private fun getProposedProductList() {
        try {
            val product_list = sp.getString("proposed_item_list")
            val productObject = JSONObject(product_list)
            val productArray = productObject.getJSONArray("skus");
            productList = ArrayList()
            var i = 0
            while (i < productArray.length()) {
                val sku = productArray.getJSONObject(i)
                val sku_item = SKU()
                sku_item.id = sku.optLong("skuid", 0L)
                sku_item.skuTotal = sku.optString("sku_total", "0.0")
                // get throws when name is missing, which ends the whole parse in the catch below.
                sku_item.name = sku.get("name").toString()
                sku_item.qty = sku.optInt("qty").toString()
                productList!!.add(sku_item)

                i++
            }
        } catch (e: Exception) {
            Log.d(TAG, "parsing error in product list")

        }

    }


    /**
     * No progress UI here; the result handlers hide the LoadingDots views directly.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Runs on the UI thread after updateGetSale. A non-empty skulist shows the bill rows and the
     * total; an empty one, which includes a failed sale response with no earlier SKUs, shows the
     * no-item message. Any exception switches to the error screen.
     */
    fun createBill() {
        try {
            if (skulist != null && skulist!!.size > 0) {
                val parms = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                // The 50dp top margin is converted with dpToPx; the side and bottom margins are
                // raw pixels.
                parms.setMargins(10, dpToPx(50), 10, 10)
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).layoutParams = parms
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).addItemDecoration(SimpleDividerItemDecoration(context!!))
                // setUpAdapter must run before addAll because it creates both adapter and
                // finalItemList.
                setUpAdapter()
                adapter!!.addAll(finalItemList!!)
                adapter!!.notifyDataSetChanged()

                view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.proposed_total_value).visibility = View.VISIBLE
                // Example: a total_amount of 249.0 shows as ₹249.
                view!!.findViewById<TextView>(R.id.proposed_total_value).text = "\u20B9" + df.format(total_amount)
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                (activity!!.findViewById<View>(R.id.toolbar_heading) as TextView).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }
    }


    //final order data
    override fun updateGetSale(response: String) {
        Log.d("final order", response)
        Log.d("getsale", "sale")
        // Starts the inactivity timer as soon as the response arrives, whatever its result. A res
        // of "True" in any letter case counts as success.
        try {
            timedOutTimer!!.start()
            val getSaleObject = JSONObject(response)

            if (getSaleObject.getString("res").equals("True", ignoreCase = true)) {

                // A missing orderId or total_amount throws, which leads to handleNetworkError.
                order_id = getSaleObject.getString("orderId")
                total_amount = getSaleObject.getDouble("total_amount")
                val dataArray: JSONArray
                dataArray = getSaleObject.getJSONArray("skus")
                var i = 0
                while (i < dataArray.length()) {
                    val sku = SKU()
                    val data_sku = dataArray.getJSONObject(i)
                    // skuid is read as a string and converted to Long; a non-numeric value throws
                    // and leads to handleNetworkError.
                    sku.id = data_sku.getString("skuid").toLong()
                    sku.name = data_sku.getString("name")
                    sku.sellingPrice = data_sku.getString("unit_price")
                    sku.skuTotal = data_sku.getString("sku_total")
                    sku.qty = data_sku.getInt("qty").toString()
                    sku.imageUrl = data_sku.getString("image_url")
                    // Only SKUs with an id below 10000 go into skulist; the others are left off
                    // the bill.
                    if (sku.id < 10000) skulist!!.add(sku)
                    i++
                }
            } else {
                // On failure the no-item state is shown here, and createBill below runs as well.
                activity!!.runOnUiThread(Runnable {

                    view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                    view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
                    view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.VISIBLE
                    view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
                    view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.VISIBLE
                    view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
                })
            }
            // Runs for both outcomes; createBill chooses the layout from the size of skulist.
            activity!!.runOnUiThread(Runnable { createBill() })


        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }

    }


    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * collected_amt is always read. When refund_amt is present it replaces the balance and
     * relabels that line in green as "Amount refunded"; otherwise pending_amt is shown. A null res
     * or a missing key ends in the catch with only a stack trace.
     */
    override fun updatePaymentDebit(res: String?) {
        // These defaults are used only if parsing fails after the runnables have captured them; on
        // success both are overwritten.
        var collected = "0"
        var pending = "0"
        try {
            val paymentDebitResponse = JSONObject(res!!)

            collected = paymentDebitResponse.getString("collected_amt")

            if (paymentDebitResponse.has("refund_amt")) {
                activity!!.runOnUiThread(Runnable {
                    view!!.findViewById<TextView>(R.id.proposed_balance_text).text = "Amount refunded"
                    view!!.findViewById<TextView>(R.id.proposed_balance_text).setTextColor(Color.GREEN)
                    view!!.findViewById<TextView>(R.id.proposed_balance_value).setTextColor(Color.GREEN)
                })
                // The refund amount is shown in the balance field.
                pending = paymentDebitResponse.getString("refund_amt")
            } else {
                pending = paymentDebitResponse.getString("pending_amt")
            }

            activity!!.runOnUiThread(Runnable {
                // pending must be a number string for this zero check, e.g. "0" or "10.5". Only a
                // zero amount hides the refund text.
                if (pending.toDouble() == 0.0) {
                    view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
                }
            })
            activity!!.runOnUiThread(Runnable {
                view!!.findViewById<TextView>(R.id.proposed_amount_text).text = "Amount Collected"
                // Amounts are shown as received, without df formatting.
                view!!.findViewById<TextView>(R.id.proposed_balance_value).text = "\u20B9$pending"
                view!!.findViewById<TextView>(R.id.proposed_amount_value).text = "\u20B9$collected"
                view!!.findViewById<LoadingDots>(R.id.proposed_amount_loader).visibility = View.GONE
                view!!.findViewById<LoadingDots>(R.id.proposed_balance_loader).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.proposed_amount_value).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.proposed_balance_value).visibility = View.VISIBLE
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * message is ignored. When attached, this shows the error layout with the invoice text and
     * starts a 10-second timer. Each call creates a new errorTimer, and only the latest one is
     * kept for cancelTimers.
     */
    override fun handleNetworkError(message: String?) {
        if (activity != null) {
            activity!!.runOnUiThread(Runnable {
                view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_invoice_text).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                errorTimer = object : CountDownTimer(1000 * 10, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                        val sec = String.format("%02d", millisUntilFinished / 1000)
                    }

                    override fun onFinish() {
                        // Cancelling first stops timedOutTimer from also navigating to
                        // OtpPhoneFragment before SetupFragment is shown.
                        cancelTimers()
                        sp.addString("selected_product_list", "")
                        (activity!! as MainActivity).fragmentReplace(SetupFragment())
                        (activity!! as MainActivity).hideError()


                    }
                }.start()
            })
        }
    }

    /**
     * The null checks cover timers that were never created, such as errorTimer before any error.
     */
    internal fun cancelTimers() {
        try {
            if (timedOutTimer != null)
                timedOutTimer!!.cancel()
            if (errorTimer != null)
                errorTimer!!.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the inactivity and error timers so they cannot replace fragments after this view is gone.
        cancelTimers()
    }
    /**
     * Replaces the amount and balance area with the payment-failed text; message is not shown. If
     * posting to the UI thread throws, this falls back to the network error screen.
     */
    override fun handlePaymentError(message: String?) {
        try {

            activity!!.runOnUiThread(Runnable {
                view!!.findViewById<LoadingDots>(R.id.proposed_amount_loader).visibility = View.GONE
                view!!.findViewById<LoadingDots>(R.id.proposed_balance_loader).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.proposed_amount_value).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_balance_value).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_amount_text).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_balance_text).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_payment_failed_text).visibility = View.VISIBLE
            })
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }

    }

}
