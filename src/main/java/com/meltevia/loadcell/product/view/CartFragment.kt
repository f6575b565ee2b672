/*
 * Shows the cart summary, lets the user change quantities and passes control on to payment.
 * initVariables loads the selection saved in shared preferences into map and sends it to CartModel
 * as a ProductDetails string. The reply comes back to updateCartData, which builds server-priced
 * rows keyed in skuMap. A rejected or unreadable reply, or handleCartError, falls back to
 * showLocalCart, which prices rows from map alone. Each quantity change edits the map entry and
 * the running totals, then calls getCartData again, which saves the selection through getOrderList
 * and sends a new request. A 60-second timer, restarted by each request, sends the user to the
 * phone OTP screen when it runs out.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.CartModel
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

import java.text.DecimalFormat
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class CartFragment : BaseFragment(),PaymentPresenter,CartPresenter{

    /**
     * Rebuilt by getOrderList and showLocalCart from the current map; its toString() is the
     * payload that getCartData sends to CartModel.
     */
    private var productDetails: ProductDetails? = null
    /**
     * Rows shown in the list, holding only entries with a quantity above zero; replaced as a whole
     * on every server reply or local rebuild.
     */
    var skusList=ArrayList<Skus>()
    var adapter: CommonRecyclerAdapter<Skus>? = null
    /**
     * Total selected units across the cart, kept in step by the pickers and saved under
     * "total_count"; pay now only proceeds while it is above zero.
     */
    var totalCount: Int =0
    /**
     * Distinct door ids of items with a quantity above zero; getOrderList sorts it before saving.
     */
    private var doorList = ArrayList<Int>()
    private var offerList = ArrayList<Offers>()
    var selectedJarray= JSONArray()
    var productList= ArrayList<ProductItem>()
    /**
     * Selected products keyed "tray_id,sku_id", e.g. "3,17". Both adapters read rows back through
     * this key, so an entry must exist for every row shown.
     */
    var map=HashMap<String,ProductItem>()
    /**
     * Server rows keyed "tray_id,sku_id,unit_price", e.g. "3,17,40.0", so one tray and SKU can
     * appear twice at two prices.
     */
    var skuMap=HashMap<String,Skus>()
    /**
     * Offers keyed by their sku_id string; a later offer for the same SKU replaces an earlier one.
     */
    val offerKeys = HashMap<String, Offers>()
    /**
     * invoiceAmount is the payable total at selling price; billAmount is the total before offers.
     * The difference between them is shown as the offer saving.
     */
    var invoiceAmount=0.0
    var billAmount=0.0
    private lateinit var paymentModel: PaymentModel
    lateinit var alertCreate: AlertDialog
    lateinit var alertDialog: android.app.AlertDialog.Builder
    private var isOfferApplied = false
    /**
     * Prints at most one decimal place, e.g. 80.0 as "80" and 12.34 as "12.3"; also used to
     * compare prices in the row adapter.
     */
    var df= DecimalFormat("###.#")
    lateinit var sp: SharedPreferenceHelper
    private lateinit var cartModel : CartModel
    /**
     * Inactivity timer: each getCartData call restarts it, and it is cancelled before leaving the
     * screen on purpose.
     */
    var countDownTimer: CountDownTimer? = null

    override fun setViewPresenter(): BaseViewPresenter? {
     return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_cart
    }

    /**
     * Sets up the toolbar and buttons, starts the timer and then loads the saved cart. The
     * presenters must exist before getCartData, which calls cartModel.
     */
    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", this.context)
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        //Setting toolbar heading
        (activity as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text="Order Summary"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility =View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility =View.GONE
        hideNavigation()
        //Back button onClick Listener
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            // Saving through getOrderList before the replace lets the product list read back the
            // current selection from shared preferences.
            hideNavigation()
            countDownTimer!!.cancel()
            getOrderList()
            EventLogger.addEvent(context!!, Event.CART_BACK_PRESSED, HashMap())
            (activity as MainActivity).fragmentReplace(ProductListFragment())
        }
        EventLogger.addEvent(context!!, Event.CART_PAGE_LOADED, HashMap())
        // onTick does nothing; only the end of the full 60 seconds matters, and it drops the cart
        // by going back to the OTP screen.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                Timber.d("countDownTimer: Reset UI")
                EventLogger.addEvent(context!!, Event.CART_TIMEOUT, HashMap())
                (activity as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
        }
        countDownTimer!!.start()
        //Add more item button onClick listener
        requireView().findViewById<TextView>(R.id.add_more_item).setOnClickListener {
            countDownTimer!!.cancel()
            activity!!.runOnUiThread {
                hideNavigation()
                getOrderList()
                (activity as MainActivity).fragmentReplace(ProductListFragment())
            }
        }
        //paynow button onClick Listener
        requireView().findViewById<TextView>(R.id.pay_now).setOnClickListener {
            // getOrderList runs before checkEligibility, so the saved order, doors and amounts
            // match what is on screen when payment starts.
            if (totalCount>0)
            {
                countDownTimer!!.cancel()
                getOrderList()
                checkEligibility()
            }
            else
                Toast.makeText(context!!, "Please select some items to initiate payment.", Toast.LENGTH_LONG).show()
        }
        //Initializing presenter
        paymentModel = PaymentModel(view.context, this)
        cartModel = CartModel(view.context, this)
        //Setting adapter and data
        val selectedList=sp.getString("selected_product_list")
        // The prefs hold what getOrderList last wrote, with amounts stored as strings, so both
        // must parse as numbers. Each later step depends on the one before it: readSelectedProducts
        // fills map, and getCartData then calls getOrderList, which rebuilds selectedJarray from
        // map. If map were still empty at that point, the saved selection would be overwritten
        // with an empty list.
        selectedJarray=JSONArray(selectedList)
        totalCount=sp.getInt("total_count")
        invoiceAmount=sp.getString("calculated_price").toDouble()
        billAmount=sp.getString("total_bill_amount").toDouble()
        // getOffers must fill offerKeys before any server row is bound, because
        // setUpProductAdapter reads offer limits from it.
        getOffers()
        readSelectedProducts()
        getCartData()
    }

  /**
   * Puts the screen into its loading state and disables pay now until a reply is drawn. It saves
   * the current map through getOrderList and then sends the rebuilt productDetails to CartModel.
   * The reply reaches updateCartData or handleCartError.
   */
  public fun getCartData() {
      activity!!.runOnUiThread {
          // Cancelling and then starting again gives the full 60 seconds from this request.
          countDownTimer!!.cancel()
          countDownTimer!!.start()
          requireView().findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility = View.VISIBLE
          requireView().findViewById<LinearLayout>(R.id.cart_top_bar).visibility = View.INVISIBLE
          requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).visibility = View.GONE
          requireView().findViewById<LinearLayout>(R.id.cart_container_loader).visibility = View.VISIBLE
          requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.GONE
          requireView().findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility = View.GONE
          requireView().findViewById<TextView>(R.id.pay_now).isEnabled = false
          getOrderList()
          cartModel.getCartData(productDetails.toString())
      }
    }
    /**
     * Handles the server's cart reply. A "res" of true with a non-empty "skus" array replaces the
     * rows and totals with the server's figures. An empty array shows the empty-cart dialog. A
     * false "res", a null or non-JSON reply, or any parse failure, including unparsable amount
     * strings, falls back to showLocalCart.
     */
    override fun updateCartData(res : String?)
    {
        // A response that arrives after the cart was left finds no activity and is dropped.
        activity?.runOnUiThread {
            try {
                Log.d("cartData res:", res)
                val response = JSONObject(res!!)
                if (response.getBoolean("res"))
                {
                    // The raw reply is stored as the proposed item list; showLocalCart stores its
                    // own ProductDetails string under the same key.
                    sp.addString("proposed_item_list",res)
                    val jArray = response.getJSONArray("skus")
                    // Both collections are replaced rather than cleared, so rows from an earlier
                    // reply never mix with this one.
                    skuMap = HashMap()
                    skusList = ArrayList()
                    if (jArray.length() != 0) {
                        for (i in 0 until jArray.length()) {
                            val jObj = jArray.getJSONObject(i)
                            val sku=Skus()
                            sku.setName(jObj.optString("name"))
                            sku.setSku_total(jObj.optDouble("sku_total",0.0))
                            sku.setImage_url(jObj.optString("image_url"))
                            sku.setDoor_id(jObj.optInt("door_id"))
                            sku.setQty(jObj.optInt("qty"))
                            sku.setUnit_price(jObj.optDouble("unit_price",0.0))
                            sku.setSkuid(jObj.optInt("skuid"))
                            sku.setTray_id(jObj.optInt("tray_id"))
                            sku.setDesc(jObj.optString("offer_desc"))
                            skusList.add(sku)
                            // The unit price in the key keeps an offer-priced row and a
                            // regular-priced row of the same tray and SKU apart, e.g. "3,17,30.0"
                            // and "3,17,40.0".
                            skuMap[sku.getTray_id().toString() + "," + sku.getSkuid().toString()+","+sku.getUnit_price().toString()]=sku

                        }

                        // showCartData hides the offer row, so setAmountFields has to run after it
                        // for the offer row to reappear when the totals differ.
                        showCartData()
                        // The server's totals replace the local running amounts, which clears any
                        // drift from picker changes that only adjusted invoiceAmount.
                        invoiceAmount = response.getString("total_amount").toDouble()
                        billAmount = response.getString("bill_amount").toDouble()
                        setAmountFields()
                        setUpProductAdapter()
                    } else
                        showNoProductDialog("Cart is empty. Please add some item.")
                }
                else {
                    showLocalCart()
                }
            } catch (e: Exception) {
                showLocalCart()
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the cart from map alone when the server reply cannot be used. Each item counts only
     * when its selectedQuantity is above zero. billAmount adds mrp × quantity and invoiceAmount
     * adds selling_price × quantity. For mrp 50, selling price 40 and quantity 2, bill is 100,
     * invoice is 80 and the offer row shows a saving of 20. A missing JSON key makes getX throw,
     * which leads to the error dialog.
     */
    private fun showLocalCart() {
        activity?.runOnUiThread {
            try {
                Log.d("showLocalCart", "in local Cart")
                val listValue = ArrayList<ProductItem>()
                for ((key, value) in map)
                    listValue.add(value)
                val json=Gson().toJson(listValue)
                selectedJarray=JSONArray(json)

                skusList = ArrayList()
                doorList = ArrayList()
                billAmount=0.0
                invoiceAmount = 0.0

                for (i in 0 until selectedJarray.length()) {
                    val productJsonItem = selectedJarray.getJSONObject(i)
                    val skus = Skus()
                    var price = productJsonItem.getDouble("selling_price")
                    val selectedQuantity = productJsonItem.getInt("selectedQuantity")
                    skus.setSkuid(productJsonItem.getInt("sku_id"))
                    skus.setName(productJsonItem.getString("name"))
                    skus.setImage_url(productJsonItem.getString("image"))
                    skus.setSku_total(price * selectedQuantity)
                    skus.setQty(selectedQuantity)
                    skus.setUnit_price(productJsonItem.getDouble("selling_price"))
                    skus.setDoor_id(productJsonItem.getInt("door_id"))
                    skus.setTray_id(productJsonItem.getInt("tray_id"))
                    skus.setDesc(productJsonItem.getString("offer_desc"))
                    // price is reused here: it held the selling price for sku_total and now holds
                    // mrp for the bill total.
                    price = productJsonItem.getDouble("mrp")
                    if (skus.getQty()>0)
                    {
                        billAmount += price * selectedQuantity
                        invoiceAmount += productJsonItem.getDouble("selling_price") * selectedQuantity
                        skusList.add(skus)
                    }
                    // A door is recorded once, and only when at least one unit from it is
                    // selected.
                    if (skus.getQty()>0)
                        if (!doorList.contains(skus.getDoor_id()))
                            doorList.add(skus.getDoor_id())
                }

                // productDetails is rebuilt from the local figures, so the next getCartData sends
                // totals that match this screen.
                productDetails = ProductDetails()
                productDetails!!.setOrderId(sp.getString("order_id"))
                productDetails!!.setRes(true)
                productDetails!!.setTotal_amount(invoiceAmount)
                productDetails!!.setSkus(skusList)
                if (skusList.size==0)
                    showNoProductDialog("Cart is empty. Please add some item.")
                else {
                    sp.addString("proposed_item_list",productDetails.toString())
                    showCartData()
                    setAmountFields()
                    setUpLocalProductAdapter()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showErrorDialog("Error getting cart data.Please try again later.")
            }
        }
    }

    /**
     * Switches from the loading state back to the list and enables pay now. The offer row is left
     * hidden for setAmountFields to decide.
     */
    private fun showCartData() {
        activity!!.runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.cart_top_bar).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.cart_container_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pay_now).isEnabled=true
        }
    }
    /**
     * Non-cancellable; OK is the only way out and it returns to the product list.
     */
    private fun showNoProductDialog(string:String) {
        activity!!.runOnUiThread {
            alertDialog = android.app.AlertDialog.Builder(context)
            alertDialog.setTitle(string)
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton("OK") { _, _ ->
                if (countDownTimer != null)
                    countDownTimer!!.cancel()
                hideNavigation()
                (activity as MainActivity).fragmentReplace(ProductListFragment())
            }
            alertCreate = alertDialog.create()
            alertCreate.show()
        }
    }
    /**
     * Unlike the empty-cart dialog, OK here logs an error event and goes to SetupFragment instead
     * of the product list.
     */
    private fun showErrorDialog(string:String) {
        activity!!.runOnUiThread {
            alertDialog = android.app.AlertDialog.Builder(context)
            alertDialog.setTitle(string)
            alertDialog.setCancelable(false)
            alertDialog.setPositiveButton("OK") { _, _ ->
                if (countDownTimer != null)
                    countDownTimer!!.cancel()
                hideNavigation()
                EventLogger.addEvent(context!!, Event.CART_ERROR, HashMap())
                (activity as MainActivity).fragmentReplace(SetupFragment())
            }
            alertCreate = alertDialog.create()
            alertCreate.show()
        }
    }

    /**
     * Request failures take the same local fallback as a rejected reply.
     */
    override fun handleCartError() {
        activity!!.runOnUiThread {
            showLocalCart() }
    }
    /**
     * Rebuilds the order details from the selected items and saves them to shared preferences
     */
    fun getOrderList(){
        // Gson turns the map values into a JSON array, so the saved list keeps items whose
        // quantity is zero. Only skusList and doorList filter on quantity.
        val listValue = ArrayList<ProductItem>()
        for ((key, value) in map)
            listValue.add(value)
        val json=Gson().toJson(listValue)
        selectedJarray=JSONArray(json)
        productDetails = ProductDetails()
        skusList = ArrayList()
        productDetails!!.setOrderId(sp.getString("order_id"))
        productDetails!!.setRes(true)
        // The totals are not recomputed here; the current running values of invoiceAmount and
        // billAmount are stored as they are.
        productDetails!!.setTotal_amount(invoiceAmount)
        doorList= ArrayList<Int>()
        for (i in 0 until selectedJarray.length()) {
            val productJsonItem = selectedJarray.getJSONObject(i)
            val skus = Skus()
            val price = productJsonItem.getDouble("selling_price")
            val selectedQuantity = productJsonItem.getInt("selectedQuantity")
            skus.setSkuid(productJsonItem.getInt("sku_id"))
            skus.setName(productJsonItem.getString("name"))
            skus.setImage_url(productJsonItem.getString("image"))
            skus.setSku_total(price * selectedQuantity)
            skus.setQty(selectedQuantity)
            skus.setUnit_price(productJsonItem.getDouble("selling_price"))
            skus.setDoor_id(productJsonItem.getInt("door_id"))
            skus.setTray_id(productJsonItem.getInt("tray_id"))
            skus.setDesc(productJsonItem.getString("offer_desc"))
            if (skus.getQty()>0)
                skusList.add(skus)
            if (skus.getQty()>0)
                if (!doorList.contains(skus.getDoor_id()))
                    doorList.add(skus.getDoor_id())
        }
        productDetails!!.setSkus(skusList)
        Timber.d(productDetails.toString())
        //Save to shared preference
        val selectedArray=selectedJarray.toString()
        sp.addString("selected_product_list",selectedArray)
        sp.addInt("total_count",totalCount)
        // Doors are saved ascending as the list's toString form, e.g. doors 3, 1, 3 become "[1,
        // 3]".
        Collections.sort(doorList)
        sp.addString("doors_to_open",doorList.toString())
        sp.addString("calculated_price",invoiceAmount.toString())
        sp.addString("total_bill_amount",billAmount.toString())

    }

    /**
     * Turns the saved JSON array into ProductItems. Missing fields fall back to opt defaults of 0,
     * 0.0, false or an empty string instead of throwing.
     */
    private fun readSelectedProducts() {
        for (i in 0 until selectedJarray.length()) {
            val obj = selectedJarray.getJSONObject(i)
            val item = ProductItem()
            item.setName(obj.optString("name"))
            item.setTray_id(obj.optInt("tray_id"))
            item.setDiscount(obj.optInt("discount"))
            item.setDoor_id(obj.optInt("door_id"))
            item.setImage(obj.optString("image"))
            item.setSelected(obj.optBoolean("isSelected"))
            item.setMrp(obj.optDouble("mrp", 0.00))
            item.setQuantity(obj.optInt("quantity"))
            item.setSelectedQuantity(obj.optInt("selectedQuantity"))
            item.setSelling_price(obj.optDouble("selling_price", 0.00))
            item.setSku_id(obj.optInt("sku_id"))
            item.setOffer_price(obj.optDouble("offer_price", 0.00))
            item.setOffer_desc(obj.optString("offer_desc"))
            // A later entry with the same tray and SKU replaces an earlier one in map.
            map[item.getTray_id().toString()+","+item.getSku_id()] = item
            if (item.getSelectedQuantity() > 0){
                productList.add(item)
            }
        }
    }
    /**
     * Writes both invoice labels and the item count. The offer row appears only when billAmount
     * differs from invoiceAmount and shows billAmount − invoiceAmount, e.g. 100 and 80 give "- "
     * plus the currency sign and "20".
     */
    private fun setAmountFields() {
        activity!!.runOnUiThread {
            requireView().findViewById<TextView>(R.id.total_invoice_amount).text = resources.getString(R.string.Rs) + df.format(invoiceAmount)
            requireView().findViewById<TextView>(R.id.total_invoice_amount2).text = resources.getString(R.string.Rs) + df.format(invoiceAmount)
            requireView().findViewById<TextView>(R.id.total_item_selected).text = totalCount.toString()
            if (billAmount!=invoiceAmount)
            {
                requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.total_bill_amount).text = resources.getString(R.string.Rs) + df.format(billAmount)
                requireView().findViewById<TextView>(R.id.offer_amount).text = "- " + resources.getString(R.string.Rs) + df.format(billAmount-invoiceAmount)
            }
            else
                requireView().findViewById<RelativeLayout>(R.id.offer_layout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.pick_payment_layout).visibility = View.GONE
        }
    }

    /**
     * Reads the offer list saved under "offers_list". A missing or non-array value is caught and
     * leaves no offers, and a bad single entry is skipped without stopping the rest.
     */
    private fun getOffers() {
        try {
            val offers = JSONArray(sp.getString("offers_list"))
            offerList = ArrayList()
            for (i in 0 until offers.length()) {
                try {
                    val jObj = offers.getJSONObject(i)
                    val offer = Offers()
                    offer.setAllowedQty(jObj.optInt("allowed_qty", 0))
                    offer.setSkuId(jObj.optString("sku_id", ""))
                    offer.setDesc(jObj.optString("offer_desc", ""))
                    offerList.add(offer)
                    offerKeys[offer.getSkuId()] = offer
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            Log.d("getOffers:", "No offers found")
            e.printStackTrace()
        }
    }

    /**
     * Binds server rows. The picker limit depends on whether the row carries the item's regular
     * selling price or a different offer price. Each row looks up its ProductItem in map and its
     * server SKU in skuMap. A missing key makes getValue throw, and the catch leaves that row
     * unfilled.
     */
    private fun setUpProductAdapter() {
        activity!!.runOnUiThread {
            Log.d("setUpProductAdapter", "loading cart recycler")
            val layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager = layoutManager
            // Each call adds a divider decoration to the same RecyclerView.
            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).addItemDecoration(
                DividerItemDecoration(
                    requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).context,
                    layoutManager.orientation
                )
            )
            adapter = CommonRecyclerAdapter(
                context, ArrayList()
            )
            adapter!!.setLayoutTextViews(R.layout.item_cart_product_list, intArrayOf(R.id.product_name, R.id.quantity, R.id.price, R.id.product_desc))
            adapter!!.setPopulationListener(object : PopulationListener<Skus> {

                override fun onRowCreate(views: Array<View?>?) {}

                @SuppressLint("SetTextI18n")
                override fun populateFrom(row: View, position: Int, sku: Skus, views: Array<View?>?) {
                    try {
                        val key=sku.getTray_id().toString() + "," + sku.getSkuid().toString()
                        Log.d("recycle",key)
                        val item=map.getValue(key)
                        val skuItem=skuMap.getValue(key+","+sku.getUnit_price().toString())
                        var offerItem : Offers? = null
                        try {
                            // getValue throws when the SKU has no offer, which is turned into null
                            // and treated as an allowed quantity of 0.
                            offerItem=offerKeys.getValue(sku.getSkuid().toString())
                        }catch (e:Exception){
                            offerItem = null
                        }
                        (views!![0] as TextView).setTextColor(resources.getColor(R.color.black,null))
                        (views!![0] as TextView).text = skuItem.getName()
                        (views!![1] as NumberPicker).value = skuItem.getQty()
                        // Both keys share the same prefix, so the comparison comes down to the two
                        // prices after one-decimal formatting. A regular-priced row gets stock
                        // minus the offer allowance as its limit, e.g. stock 5 with allowance 2
                        // gives 3. An offer-priced row gets the allowance, capped at stock: 2
                        // here, or 5 if the allowance were 7.
                        val regPriceKey=key+","+df.format(item.getSelling_price())
                        val skuPriceKey=key+","+df.format(skuItem.getUnit_price())
                        if (regPriceKey==skuPriceKey)
                            (views!![1] as NumberPicker).max = item.getQuantity()-(offerItem?.getAllowedQty() ?: 0)
                        else
                            if ((offerItem?.getAllowedQty() ?: 0)<=item.getQuantity())
                                (views!![1] as NumberPicker).max = offerItem?.getAllowedQty() ?: 0
                            else
                                (views!![1] as NumberPicker).max = item.getQuantity()
                        (views!![1] as NumberPicker).min = 0
                        (views!![1] as NumberPicker).setValueChangedListener(object : ValueChangedListener {
                            // Both rows of the same tray and SKU share one map entry, so either
                            // picker changes the same combined selectedQuantity. The next server
                            // reply rebuilds the rows from it.
                            override fun valueChanged(value: Int, action: ActionEnum) {
                                (views!![1] as NumberPicker).value = value
                                if (action == ActionEnum.INCREMENT) {
                                    totalCount+=1
                                    // Only invoiceAmount moves here; billAmount is left for the
                                    // server reply to replace.
                                    invoiceAmount += skuItem.getUnit_price()
                                    item.setSelectedQuantity(item.getSelectedQuantity() + 1)
                                } else if (action == ActionEnum.DECREMENT) {
                                    totalCount-=1
                                    invoiceAmount -= skuItem.getUnit_price()
                                    item.setSelectedQuantity(item.getSelectedQuantity() - 1)
                                }
                                map[key] = item
                                // Each step sends a new request, which also restarts the
                                // inactivity timer and rebinds the list.
                                getCartData()
                            }
                        })

                        (views!![2] as TextView).text = df.format(skuItem.getSku_total())
                        // An offer line is shown only when its text is longer than one character.
                        if (skuItem.getDesc()!!.length>1)
                        {
                            (views!![3] as TextView).visibility = View.VISIBLE
                            (views!![3] as TextView).text = skuItem.getDesc()
                        }
                        else
                            (views!![3] as TextView).visibility = View.GONE

                    }catch (e: Exception) {
                        Log.d("excep", sku.getSkuid().toString())
                        e.printStackTrace()
                    }

                }

                override fun itemClick(position: Int, mView: View) {

                }
            })

            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = adapter
            adapter!!.addAll(skusList)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Binds rows built by showLocalCart, one per map entry with a quantity above zero. The picker
     * runs from 0 to the item's full stock, since no offer split is known without the server.
     */
    private fun setUpLocalProductAdapter() {
        activity!!.runOnUiThread {
            Log.d("setUpProductAdapter", "loading cart recycler")
            val layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).layoutManager = layoutManager
            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).addItemDecoration(
                DividerItemDecoration(
                    requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).context,
                    layoutManager.orientation
                )
            )
            adapter = CommonRecyclerAdapter(
                context, ArrayList()
            )
            adapter!!.setLayoutTextViews(R.layout.item_cart_product_list, intArrayOf(R.id.product_name, R.id.quantity, R.id.price, R.id.product_desc))
            adapter!!.setPopulationListener(object : PopulationListener<Skus> {

                override fun onRowCreate(views: Array<View?>?) {}

                @SuppressLint("SetTextI18n")
                override fun populateFrom(row: View, position: Int, sku: Skus, views: Array<View?>?) {
                    try {
                        val key=sku.getTray_id().toString() + "," + sku.getSkuid().toString()
                        Log.d("recycle",key)
                        val item=map.getValue(key)
                        (views!![0] as TextView).setTextColor(resources.getColor(R.color.black,null))
                        (views!![0] as TextView).text = item.getName()
                        (views!![1] as NumberPicker).value = item.getSelectedQuantity()
                        (views!![1] as NumberPicker).max = item.getQuantity()
                        (views!![1] as NumberPicker).min = 0
                        (views!![1] as NumberPicker).setValueChangedListener(object : ValueChangedListener {
                            override fun valueChanged(value: Int, action: ActionEnum) {
                                (views!![1] as NumberPicker).value = value
                                if (action == ActionEnum.INCREMENT) {
                                    totalCount+=1
                                    invoiceAmount += item.getSelling_price()
                                    // Moving billAmount by mrp alongside invoiceAmount by selling
                                    // price keeps the local offer saving correct if the next
                                    // request also falls back.
                                    billAmount += item.getMrp()
                                    item.setSelectedQuantity(item.getSelectedQuantity() + 1)
                                } else if (action == ActionEnum.DECREMENT) {
                                    totalCount-=1
                                    invoiceAmount -= item.getSelling_price()
                                    billAmount -= item.getMrp()
                                    item.setSelectedQuantity(item.getSelectedQuantity() - 1)
                                }
                                map[key] = item
                                getCartData()
                            }
                        })

                        (views!![2] as TextView).text = df.format(item.getSelectedQuantity()*item.getSelling_price())
                        if (item.getOffer_desc().length>1)
                        {
                            (views!![3] as TextView).visibility = View.VISIBLE
                            (views!![3] as TextView).text = item.getOffer_desc()
                        }
                        else
                            (views!![3] as TextView).visibility = View.GONE

                    }catch (e: Exception) {
                        Log.d("excep", sku.getSkuid().toString())
                        e.printStackTrace()
                    }

                }
                override fun itemClick(position: Int, mView: View) {

                }
            })

            requireView().findViewById<RecyclerView>(R.id.cart_recyclerview).adapter = adapter
            adapter!!.addAll(skusList)
            adapter!!.notifyDataSetChanged()
        }
    }
    /**
     * Passes billAmount as a string to two activity-level eligibility checks, starts a further
     * payment initiation on the activity, and then opens the payment list.
     */
    private fun checkEligibility() {
        (activity as MainActivity).checkOlaEligibility(billAmount.toString())
        (activity as MainActivity).checkLpEligibility(billAmount.toString())
        (activity as MainActivity).qwikcilverInitiate()
        (activity as MainActivity).fragmentReplace(PaymentList())

    }

    /**
     * The PaymentPresenter callbacks down to updateLpInitiate are empty; this fragment hands
     * itself to PaymentModel but does nothing with payment replies.
     */
    override fun updateOlaEligibility(res: String?) {
    }

    override fun updateOlaDebit(res: String?) {
    }

    override fun updateOlaLink(res: Boolean) {
    }

    override fun updateSendPaymentResponse(res: String) {
    }

    override fun updatePendingAmtResponse(res: String) {
    }

    override fun updateGetStoredCards(res: String?) {
    }

    override fun updateLpEligibilty(res: String) {
    }

    override fun updateLpInitiate(res: String?) {
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly. It is reapplied before each screen change.
     */
    fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * These base presenter hooks are empty; loading is shown instead by the layout toggles in
     * getCartData and showCartData.
     */
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun handleNetworkError() {

    }
    /**
     * Cancelling the timer stops onFinish from replacing fragments after this view is gone. The
     * catch also covers alertCreate never having been set, since reading an unset lateinit throws.
     */
    override fun onDestroyView() {
        try {
            countDownTimer!!.cancel()
            if (alertCreate.isShowing)
                alertCreate.dismiss()
        }catch (e: Exception){}

        super.onDestroyView()
    }
}
