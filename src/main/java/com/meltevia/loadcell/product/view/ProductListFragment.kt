/*
 * Lets the user browse products grouped by door, choose quantities and move on to CartFragment,
 * and returns to OtpPhoneFragment after 60 seconds without a tap. Product data comes from one of
 * two places. A server response is handled by updateProductList and getObjectFromJson, or
 * initVariables rebuilds a selection that populateJson saved earlier in SharedPreferenceHelper.
 * Both paths fill doors, products, zeroQuantityProducts and productKeys, and productKeys holds the
 * same ProductItem instances as the lists. A ProductItem changed through the grid is therefore the
 * same object populateJson later saves. The door row (fillDoorList, selectedDoor) and the product
 * grid (fillProductView, ProductAdapter) are redrawn from these shared fields, and offerKeys from
 * getOffers decides which price and description each card shows.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.ProductModel
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import com.squareup.picasso.Picasso
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.NumberPicker
import kotlinx.android.synthetic.main.fragment_product_list.*
import kotlinx.android.synthetic.main.item_door_list.view.*
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.Collections

class ProductListFragment : BaseFragment(), ProductPresenter {

    /**
     * Returns null, so no BaseViewPresenter is attached; server results reach this class through
     * the ProductPresenter methods it overrides.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_product_list
    }

    /**
     * Replaced on every call to setUpDoorAdapter, so it is not initialized until fillDoorList or
     * selectedDoor has run.
     */
    private lateinit var doorAdapter: CommonRecyclerAdapter<String>
    /**
     * Door whose products the grid shows; it starts at 1, and a restore sets it to the first
     * restored door.
     */
    internal var doorSelected = 1
    lateinit var sp: SharedPreferenceHelper
    /**
     * Number of items in the cart, restored from total_count and saved by populateJson; a non-zero
     * value makes the back button ask for confirmation.
     */
    internal var cartCount = 0
    private var productDetails: ProductDetails? = null
    private var skusList = ArrayList<Skus>()
    /**
     * Cart total shown in the bottom bar; exactly 0.0 makes openCartFragment show the empty-cart
     * dialog instead of leaving.
     */
    internal var invoiceAmount = 0.0
    /**
     * Only carried through: restored from total_bill_amount and written back by populateJson.
     */
    internal var totalBill = 0.0
    private lateinit var productModel: ProductModel
    internal lateinit var phone: String
    lateinit var doorTextList: java.util.ArrayList<String>
    /**
     * Flag set by getProductsFromDoor: 1 when the last door it scanned has at least one in-stock
     * product, otherwise 0.
     */
    private var isDoorEmpty = 0
    private var productJsonArray: JSONArray? = null
    private var doorList = java.util.ArrayList<Int>()

    /**
     * Door ids in arrival order; fillDoorList labels each one, and populateJson saves the whole
     * list as available_doors.
     */
    internal var doors = java.util.ArrayList<Int>()
    internal var products: java.util.ArrayList<ProductItem>? = java.util.ArrayList()
    private var offerList = java.util.ArrayList<Offers>()

    /**
     * Sold-out products, filled only by getObjectFromJson; they are listed after the in-stock
     * items of their door.
     */
    internal var zeroQuantityProducts: java.util.ArrayList<ProductItem>? = java.util.ArrayList()

    /**
     * Formats amounts with at most one decimal place, so 45.0 shows as "45" and 12.5 as "12.5".
     */
    internal var df = DecimalFormat("###.#")

    /**
     * Inactivity timer of 60 seconds; taps restart it, and onFinish logs a timeout and replaces
     * this screen with OtpPhoneFragment.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Started by handleProductNotFound so the error view also times out.
     */
    internal var errorTimer: CountDownTimer? = null

    /**
     * Key is "trayId,skuId", e.g. tray 4 with sku 17 gives "4,17"; an item with the same key as an
     * earlier one replaces it here.
     */
    private var productKeys = HashMap<String, ProductItem>()
    /**
     * Offers keyed by sku id as text, looked up with item.getSku_id().toString() when a card is
     * bound.
     */
    private var offerKeys = HashMap<String, Offers>()


    override fun initVariables(view: View) {

        sp = SharedPreferenceHelper("Load_cell_data", context)
        setupToolbar()
        productModel = ProductModel(view.context, this)
    
        // Both cart entry points cancel the inactivity timer before opening the cart or the
        // empty-cart dialog, so onFinish cannot replace the screen in between.
        move_to_cart.setOnClickListener {
            countDownTimer!!.cancel()
            openCartFragment()
        }

        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setOnClickListener {
            countDownTimer!!.cancel()
            openCartFragment()
        }

         // Taps on these containers count as activity: cancel followed by start runs the full 60
         // seconds again.
         product_layout.setOnClickListener {
            Log.d("product_layout_click", "restart timer")
            countDownTimer?.cancel()
            countDownTimer?.start()
        }

        list_doors.setOnClickListener {
            Log.d("list_doors_click", "restart timer")
             countDownTimer?.cancel()
            countDownTimer?.start()
        }

        productRecyclerView.setOnClickListener {
            Log.d("product_click", "restart timer")
            countDownTimer?.cancel()
            countDownTimer?.start()
        }


        product_recycler_layout.setOnClickListener {
            Log.d("product_rl_click", "restart timer")
            countDownTimer?.cancel()
            countDownTimer?.start()
        }


        // The loader stays visible until the restore below or a server response decides which view
        // to show.
        product_loader.visibility = View.VISIBLE
        no_item_found.visibility = View.GONE
        product_layout.visibility = View.GONE


        EventLogger.addEvent(context!!, Event.PRODUCT_PAGE_LOADED, HashMap())

        // Started before any data is loaded, so the screen times out even while it waits for
        // products.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                Log.d("countDownTimer", "Reset UI")
                EventLogger.addEvent(context!!, Event.PRODUCTS_TIMEOUT, HashMap())
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
            }
        }.start()

        // Offers are read before any card is bound, so offerKeys is ready when ProductAdapter
        // needs it.
        getOffers()

        // A non-empty selection saved by populateJson is restored from preferences; otherwise
        // products are requested from the server.
        if(sp.getString("selected_product_list").isNotEmpty()) {
            no_item_found.visibility = View.GONE
            product_loader.visibility = View.GONE
            product_layout.visibility = View.VISIBLE


            // available_doors holds the list's toString form, e.g. "[1, 2]", which JSONArray
            // parses back into 1 and 2.
            val availableDoors = JSONArray(sp.getString("available_doors"))

            for(i in 0..availableDoors.length()-1){
                doors.add(availableDoors.getInt(i))
            }

            invoiceAmount = sp.getString("calculated_price").toDouble()
            totalBill = sp.getString("total_bill_amount").toDouble()
            cartCount =  sp.getInt("total_count")

            // Each object is the Gson form of one ProductItem; every field is read with a default
            // when it is absent.
            val productJArray = JSONArray(sp.getString("selected_product_list"))

            val length: Int = productJArray.length()

            for (i in 0 until length) {
                val obj = productJArray.getJSONObject(i)
                val item = ProductItem()
                item.setName(obj.optString("name"))
                item.setTray_id(obj.optInt("tray_id"))
                item.setDiscount(obj.optInt("discount"))
                item.setDoor_id(obj.optInt("door_id"))
                item.setImage(obj.optString("image"))
                item.setSelected(obj.optBoolean("isSelected"))
                item.setMrp(obj.optDouble("mrp", 0.0))
                item.setQuantity(obj.optInt("quantity"))
                item.setSelectedQuantity(obj.optInt("selectedQuantity"))
                item.setSelling_price(obj.optDouble("selling_price", 0.0))
                item.setOffer_price(obj.optDouble("offer_price", 0.0))
                item.setOffer_desc(obj.optString("offer_desc"))
                item.setSku_id(obj.optInt("sku_id"))

                // Items with zero quantity are skipped, so after a restore zeroQuantityProducts
                // stays empty and sold-out cards do not reappear.
                if (item.getQuantity() != 0) {
                    productKeys[item.getTray_id().toString() + "," + item.getSku_id().toString()] = item

                    products!!.add(item)
                }
            }

            // Order matters: fillDoorList needs the restored doors, and fillProductView needs
            // products. The saved doors are sorted, so the first one is shown.
            doorSelected = doors[0]
            cartItemCheck()
            fillDoorList()
            fillProductView(doorSelected)
        }else {
            loadProducts()
        }

    }

    /**
     * With a total of exactly 0.0 the user is asked to either cancel the order and go back to OTP,
     * or stay. With any other total, the selection is saved by populateJson before CartFragment
     * replaces this screen.
     */
    private fun openCartFragment(){
     if (invoiceAmount == 0.0) {
         FancyAlertDialog.Builder(activity)
                 .setTitle("Your cart is empty")
                 .setMessage("Please add some items to proceed")
                 .setNegativeBtnText("Cancel order")
                 .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                 .setPositiveBtnText("Ok")
                 .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                 .setAnimation(Animation.POP)
                 .isCancellable(false)
                 .setIcon(R.drawable.error, Icon.Visible)
                 .setBackgroundColor(Color.parseColor("#3C2562"))
                 .OnNegativeClicked(object : FancyAlertDialogListener {
                     override fun OnClick() {
                         EventLogger.addEvent(
                                 context!!,
                                 Event.PRODUCTS_BACK_PRESSED,
                                 HashMap<String, String>()
                         )
                         (activity!! as MainActivity).fragmentReplace(
                                 OtpPhoneFragment()
                         )

                     }
                 })
                 .OnPositiveClicked(object : FancyAlertDialogListener {
                     // Staying keeps this screen and only applies full-screen mode again.
                     override fun OnClick() {
                         hideNavigation()
                     }
                 })
                 .build()
         } else {
                populateJson()
                EventLogger.addEvent(context!!, Event.PRODUCTS_SELECTED, HashMap())
                (activity!! as MainActivity).fragmentReplace(CartFragment())
            }
    }

    /**
     * Reads offers_list into offerList and offerKeys. The outer catch covers a missing or
     * malformed array, and the inner catch skips one bad entry without losing the rest. When a sku
     * id repeats, the last offer wins in offerKeys.
     */
    private fun getOffers() {
        try {
            val offers = JSONArray(sp.getString("offers_list"))
            offerList = java.util.ArrayList()
            val length: Int = offers.length()
            for (i in 0 until length) {
                try {
                    val jObj = offers.getJSONObject(i)
                    val offer = Offers()
                    offer.setAllowedQty(jObj.optInt("allowed_qty", 0))
                    offer.setSkuId(jObj.optString("sku_id", ""))
                    offer.setDesc(jObj.optString("offer_desc", ""))
                    offerList.add(offer)
                    offerKeys.put(offer.getSkuId(), offer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Puts the shared activity toolbar into its product-list form: the logo and cart card are
     * shown, and the heading and cart count are hidden until cartItemCheck reveals the count.
     */
    fun setupToolbar() {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()

        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
        hideNavigation()

        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            // A non-zero cart count asks for confirmation before leaving. Otherwise the
            // screen goes straight back to OTP.
            if(cartCount !=0) {
                DiscardCartDialog().show(activity!!.supportFragmentManager, "Discard_cart_dialog")
            }else{
                (activity!! as MainActivity).fragmentReplace(
                        OtpPhoneFragment()
                )
            }
        }
    }


     /**
      * Saves the current selection to preferences and builds ProductDetails from it. Every value
      * in productKeys is serialized with Gson. One Skus is made per item whose selectedQuantity is
      * above zero: 3 units at a selling_price of 20.0 give a sku_total of 60.0. The distinct door
      * ids of those items are kept, sorted, as doors_to_open.
      */
     private fun populateJson() {

         val listValue = ArrayList<ProductItem>()

         productKeys.forEach { (_, value) ->
             listValue.add(value)
         }

        // The Gson-to-JSONArray round trip lets the loop below, and the restore in initVariables,
        // read fields by their JSON names.
        val json = Gson().toJson(listValue)

         productJsonArray = JSONArray(json)

         productDetails = ProductDetails()

        skusList = java.util.ArrayList()
        productDetails!!.setOrderId(sp.getString("order_id"))
        productDetails!!.setRes(true)
        productDetails!!.setTotal_amount(invoiceAmount)

         doorList = java.util.ArrayList()

        for (i in 0 until productJsonArray!!.length()) {

            val productJsonItem = productJsonArray!!.getJSONObject(i)
            val skus = Skus()
            val unit_price = productJsonItem.getDouble("selling_price")
            val selectedQuantity = productJsonItem.getInt("selectedQuantity")

            skus.setSkuid(productJsonItem.getInt("sku_id"))
            skus.setName(productJsonItem.getString("name"))
            skus.setImage_url(productJsonItem.getString("image"))
            skus.setSku_total(selectedQuantity * unit_price)
            skus.setQty(selectedQuantity)
            skus.setUnit_price(unit_price)
            skus.setDoor_id(productJsonItem.getInt("door_id"))

            // A door is added only once, and only if something from it was picked; for example,
            // picks in doors 3, 1 and 3 give [1, 3] after sorting.
            if (skus.getQty() > 0) {
                if (!doorList.contains(productJsonItem.getInt("door_id"))) {
                    doorList.add(productJsonItem.getInt("door_id"))
                }
            }
            if (skus.getQty() > 0) {
                skusList.add(skus)
            }
        }

        productDetails!!.setSkus(skusList)


        Log.d("Product Json", productDetails.toString())

        Collections.sort(doorList)

        // The full doors list is saved as available_doors, so a restore offers every door again,
        // while doors_to_open lists only doors with picked items.
        sp.addString("available_doors", doors.toString())
        sp.addString("doors_to_open", doorList.toString())
        sp.addString("calculated_price", invoiceAmount.toString())
        sp.addString("total_bill_amount", totalBill.toString())
        sp.addInt("total_count", cartCount)


        // Written last; initVariables restores from preferences whenever this value is non-empty.
        sp.addString("selected_product_list", productJsonArray.toString())

    }

    /**
     * ProductModel was given this fragment as its ProductPresenter in initVariables.
     */
    private fun loadProducts(){
        productModel.getMachineProducts()
    }

    /**
     * Hides the soft keyboard and sets immersive sticky full-screen flags; any failure, such as a
     * null view, is printed and ignored.
     */
    private fun hideNavigation() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
            val decorView = activity!!.window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Left empty; the loading state is shown with product_loader instead.
     */
    override fun removeProgress() {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * A true success flag sends product_list to getObjectFromJson. A false flag passes the
     * response's message to handleProductNotFound. A parse failure ends in handleProductNotFound
     * with an empty message.
     */
    override fun updateProductList(res: String?) {
        try {
            val response = JSONObject(res)
            val isSuccess = response.getBoolean("success")
            if (isSuccess) {
                Timber.d(response.toString())
                val productArray: JSONArray = response.getJSONArray("product_list")
                getObjectFromJson(productArray)

            } else {
                val msg = response.optString("message")
                handleProductNotFound(msg)
            }
        }catch (e:Exception){
            e.printStackTrace()
            handleProductNotFound("")
        }

    }

    /**
     * Each element is one door with a door_id and a products array. products and
     * zeroQuantityProducts are replaced before parsing, while doors keeps every id added to it. An
     * empty array, or a structural error, shows the not-found view.
     */
    private fun getObjectFromJson(productArray: JSONArray) {
        try {
            if (productArray.length() == 0) {
                handleProductNotFound("")
            } else {
                products = java.util.ArrayList()
                zeroQuantityProducts = java.util.ArrayList()

                for (i in 0 until productArray.length()) {
                    val door = productArray.getJSONObject(i)
                    // toString().toInt() accepts door_id either as a number or as numeric text,
                    // e.g. 4 or "4"; anything else throws, and the outer catch shows the not-found
                    // view.
                    val doorId = door.get("door_id").toString().toInt()
                    doors.add(doorId)

                    val tempProductList = door.getJSONArray("products")
                    for (j in 0 until tempProductList.length()) {
                        try {
                            val productItemobj = tempProductList.getJSONObject(j)
                            val productItem = ProductItem()
                            // A missing tray_id or sku_id becomes the text "null", whose toInt
                            // throws; the inner catch then skips only that product.
                            productItem.setTray_id(productItemobj.opt("tray_id").toString().toInt())
                            productItem.setSku_id(productItemobj.opt("sku_id").toString().toInt())
                            productItem.setName(productItemobj.optString("name"))
                            productItem.setImage(productItemobj.optString("image"))
                            productItem.setMrp(productItemobj.optDouble("mrp", 0.0))
                            productItem.setSelling_price(productItemobj.optDouble("selling_price", 0.0))
                            productItem.setQuantity(productItemobj.optInt("quantity"))
                            productItem.setDiscount(productItemobj.optInt("discount"))
                            productItem.setOffer_price(productItemobj.optDouble("offer_price", 0.0))
                            productItem.setOffer_desc(productItemobj.optString("offer_desc", ""))
                            productItem.setDoor_id(doorId)

                            // Both branches register the item in productKeys, so ProductAdapter
                            // can find sold-out cards too; only the target list differs.
                            if (productItem.getQuantity() > 0) {
                                productKeys[productItem.getTray_id().toString() + "," + productItem.getSku_id().toString()] = productItem
                                products!!.add(productItem)
                            } else {
                                productKeys[productItem.getTray_id().toString() + "," + productItem.getSku_id().toString()] = productItem
                                zeroQuantityProducts!!.add(productItem)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // If every product is sold out, the not-found view is shown even though
                // zeroQuantityProducts has entries.
                if (products!!.size != 0) {
                    activity!!.runOnUiThread(ShowProductsRunnable(this))
                } else {
                    handleProductNotFound("No product found")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleProductNotFound("")
        }
    }

    /**
     * A network failure ends in the same not-found view as an empty result.
     */
    override fun handleNetworkError() {
        handleProductNotFound("")
    }

    /**
     * runOnUiThread lets this be called from any thread while the view changes still run on the
     * main thread. It switches to the no_item_found view and starts errorTimer.
     */
    private fun handleProductNotFound(msg: String) {
        activity!!.runOnUiThread {
            product_loader.visibility = View.GONE
            no_item_found.visibility = View.VISIBLE
            product_layout.visibility = View.GONE


            errorTimer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    Log.d("Error timer", "Move to otp page")
                    EventLogger.addEvent(context!!, Event.PRODUCTS_TIMEOUT, HashMap())
                    (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                }
            }.start()

            // The OK button cancels both timers before returning to OTP, so neither onFinish fires
            // afterwards.
            ok_btn.setOnClickListener {
                errorTimer!!.cancel()
                EventLogger.addEvent(context!!, Event.PRODUCT_PAGE_LOADED, HashMap())
                countDownTimer!!.cancel()
                (activity!! as MainActivity).fragmentReplace(
                         OtpPhoneFragment()
                )
            }
        }
    }


     /**
      * The timers are cancelled so onFinish cannot fire after the view is gone.
      */
     override fun onDestroyView() {
        // countDownTimer is forced non-null here, and the try keeps a failure from skipping
        // super.onDestroyView.
        try{
            countDownTimer!!.cancel()
        }catch (e:Exception){
            e.printStackTrace()
        }
        errorTimer?.cancel()

        super.onDestroyView()
    }

     /**
      * Builds one label per door, e.g. doors [2, 5] give "Door 2" and "Door 5", then attaches a
      * new adapter holding them.
      */
     internal fun fillDoorList() {
        doorTextList = java.util.ArrayList(doors.size)
        for (door in doors) {
            doorTextList.add("Door $door")
        }
        setUpDoorAdapter()
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds the door row from the existing labels, which redraws the selection, and then shows
     * the products of doorSelected; doorSelected must be set before this call.
     */
    internal fun selectedDoor() {
        setUpDoorAdapter()
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
        fillProductView(doorSelected)
    }
    private fun setUpDoorAdapter() {
        // The span count equals the number of labels, so all doors sit in one row;
        // GridLayoutManager needs a span count of at least one, so doorTextList must not be empty.
        val layoutManager = GridLayoutManager(context, doorTextList.size)
        requireView().findViewById<RecyclerView>(R.id.list_doors).layoutManager = layoutManager
        // Starts empty; both callers add doorTextList right after this returns.
        doorAdapter = CommonRecyclerAdapter(context, java.util.ArrayList())
        val textViewIds = intArrayOf(R.id.door_text, R.id.door_indicator)
        doorAdapter.setLayoutTextViews(R.layout.item_door_list, *textViewIds)
        doorAdapter.setPopulationListener(DoorPopulationListener(this))
        requireView().findViewById<RecyclerView>(R.id.list_doors).adapter = doorAdapter

    }

     /**
      * Chooses between the product grid and the full overlay with a message, on the UI thread.
      * getProductsFromDoor runs first because it sets isDoorEmpty, which the check below reads.
      */
     internal fun fillProductView(doorId: Int) {
        activity?.runOnUiThread {

            val doorProducts = getProductsFromDoor(doorId)

            fullblur_effect.visibility = View.GONE

            // A door counts as enabled when its number appears as a substring of the saved door_id
            // string, e.g. "1,3" enables doors 1 and 3.
            if (sp.getString("door_id").contains(doorId.toString())) {
                if (doorProducts.isNotEmpty()) {
                    productRecyclerView.visibility = View.VISIBLE
                    door_error_text.visibility = View.GONE
                    fullblur_effect.visibility = View.GONE
                    val productAdapter =
                        ProductAdapter(doorProducts, context!!)
                    val layoutManager = GridLayoutManager(context, 3)
                    productRecyclerView.layoutManager = layoutManager
                    productRecyclerView.adapter = productAdapter

                    // The list is non-empty but has no in-stock items: sold-out cards are shown,
                    // and the overlay covers them with the message.
                    if (isDoorEmpty == 0) {
                        fullblur_effect.visibility = View.VISIBLE
                        error_text3.setText("No product available in door $doorId")
                    }
                } else {
                    productRecyclerView.visibility = View.GONE
                    fullblur_effect.visibility = View.VISIBLE
                    error_text3.setText("No product available in door $doorId")
                }
            } else {
                productRecyclerView.visibility = View.GONE
                fullblur_effect.visibility = View.VISIBLE
                error_text3.setText("Door $doorId is disabled, Continue \nshopping through other doors")
            }


        }

    }

     /**
      * Collects a door's in-stock items and sets isDoorEmpty to 1 if there is at least one. sort
      * uses ProductItem's natural order, and sold-out items are added afterwards without sorting,
      * so they always come last.
      */
     private fun getProductsFromDoor(doorId: Int): List<ProductItem> {
        val productsList: MutableList<ProductItem> = ArrayList<ProductItem>()
        isDoorEmpty = 0
        for (i in products!!) {
            if (i.getDoor_id() == doorId) {
                isDoorEmpty = 1
                productsList.add(i)
            }
        }

        productsList.sort()


        for (i in zeroQuantityProducts!!) {
            if (i.getDoor_id() == doorId) {
                productsList.add(i)
            }
        }
        return productsList
    }

     /**
      * Shows the bottom cart bar and the toolbar count only when cartCount is positive. The total
      * goes through df, so an invoiceAmount of 45.0 reads as the total label, the currency sign
      * and "45".
      */
     internal fun cartItemCheck() {
        if (cartCount > 0) {
            move_to_cart.visibility = View.VISIBLE
            item_count.text = "$cartCount ${resources.getString(R.string.item_amount)}"
            bill_amount.text =
                "${resources.getString(R.string.total)} ${resources.getString(R.string.Rs)}${df.format(
                    invoiceAmount
                )}"
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.cart_count).text = "$cartCount"
        } else {
            move_to_cart.visibility = View.GONE
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        }
    }


    /**
     * Inner class, so it reads and writes the fragment's productKeys, offerKeys, doorSelected and
     * countDownTimer directly.
     */
    inner class ProductAdapter(val items: List<ProductItem>, val context: Context) : RecyclerView.Adapter<ProductAdapter.ItemViewHolder>() {

    val fragment = this@ProductListFragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        // This listener only logs; the bound card's root view is what restarts the timer.
        parent.setOnClickListener { Log.d("click", "restart") }

        val inflatedView = LayoutInflater.from(context).inflate(R.layout.item_products_card, parent, false)
        return ItemViewHolder(inflatedView)
    }


    override fun getItemCount(): Int {
        return items.size
    }


    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val listItem = items[position]

        // Each card edits the instance held in productKeys under the same "trayId,skuId" key;
        // getValue throws if the key is absent.
        val item = productKeys.getValue(listItem.getTray_id().toString() + "," + listItem.getSku_id().toString())

        //Without a door id, fall back to the selected door
        if (item.getDoor_id() == 0) {
            item.setDoor_id(doorSelected)
        }

        //Offers check
        val offer: Offers? = try{offerKeys.getValue(item.getSku_id().toString())}catch (e:Exception){null}

        // A tap anywhere on a card counts as activity and restarts the 60-second timer.
        holder.itemView.rootView.setOnClickListener {
            Log.d("root_view_click", "restart timer")
            countDownTimer?.cancel()
            countDownTimer?.start()
        }

        holder.product_title.text = item.getName()

        // The offer price applies while fewer units are picked than the offer allows: with
        // allowed_qty 2, picking 1 shows offer_price and picking 2 shows selling_price.
        if (offer != null && offer.getAllowedQty() > 0 && item.getSelectedQuantity() < offer.getAllowedQty()) {
            holder.prize.text = resources.getString(R.string.Rs) + df.format(item.getOffer_price())
        } else {
            holder.prize.text =
                resources.getString(R.string.Rs) + df.format(item.getSelling_price())
        }

        // An applicable offer with a real description gets the green border and its text. An
        // applicable offer without one hides the text. With no applicable offer, the item's own
        // offer_desc is used unless it is empty or the literal "null".
        if (offer != null && item.getSelectedQuantity() < offer.getAllowedQty() && offer.getDesc().isNotEmpty() && offer.getDesc() != "null") {
            holder.product_card_rl.background =
                    resources.getDrawable(R.drawable.button_border_green, null)
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = offer.getDesc()
        } else if (offer != null && item.getSelectedQuantity() < offer.getAllowedQty()) {
            holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
            holder.desc.visibility = View.GONE
        } else if (item.getOffer_desc().isEmpty() || item.getOffer_desc() == "null") {
            holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
            holder.desc.visibility = View.GONE
        } else {
            holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = item.getOffer_desc()
        }


        // The picker range runs from 0 to the stock count, so the user can never pick more units
        // than quantity.
        holder.units_number.min = 0



        holder.units_number.max = item.getQuantity()
        holder.units_number.value = item.getSelectedQuantity()

        // The listeners receive the holder, the item and the offer, so they can update the same
        // item this card shows.
        holder.units_number.setValueChangedListener(NumberPickerValueListener(this, holder, offer, item))

        holder.units_add.setOnClickListener(AddProductClickListener(this, item, holder, offer))

        // An unpicked item shows only the add button; once at least one unit is picked, the picker
        // replaces it.
        if (item.getSelectedQuantity() == 0) {
            holder.units_add.visibility = View.VISIBLE
            holder.units_number.visibility = View.GONE
        } else {
            holder.units_add.visibility = View.GONE
            holder.units_number.visibility = View.VISIBLE
        }

        // The struck-through MRP is hidden only when it equals selling_price and no offer applies;
        // in every other case the MRP is shown struck through.
        if (item.getMrp() == item.getSelling_price() && (offer == null || item.getSelectedQuantity() >= offer.getAllowedQty()) ) {
            holder.mrp.visibility = View.GONE
            holder.mrp.text = resources.getString(R.string.Rs) + df.format(0)


        } else {
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text = resources.getString(R.string.Rs) + df.format(item.getMrp())
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

        }

        var cw: ContextWrapper = ContextWrapper(context)
        // The cache file name is CommonUtil.md5 of the image string, or the string itself if that
        // returns empty, inside the app-private productimages directory.
        var filePath: String = CommonUtil.md5(item.getImage())
        if (filePath.equals("")) {
            filePath = item.getImage()
        }
        var directory: File = cw.getDir("productimages", Context.MODE_PRIVATE)
        var imageFile = File(directory.absolutePath, filePath)

        try {
            // A cached file is loaded from disk; otherwise the URL is shown at once and a copy is
            // cached in the background for later binds.
            if (imageFile.exists()) {
                Picasso.get().load(imageFile)
                        .placeholder(R.drawable.image_progress_loader).error(R.drawable.dummy_product_image)
                        .into(
                                holder.product_image
                        )
            } else {
                // A blank image string goes straight to the dummy drawable, and nothing is
                // downloaded.
                if (item.getImage().trim().isNotEmpty()) {
                    Picasso.get().load(item.getImage())
                        .placeholder(R.drawable.image_progress_loader).error(R.drawable.dummy_product_image)
                        .into(holder.product_image)

                    // Cache the downloaded image in the product image directory
                    doAsync{
                        try {

                            // The second download runs off the main thread because Picasso's get()
                            // blocks until the bitmap arrives.
                            val bitmap = Picasso.get()
                                    .load(item.getImage())
                                    .get()

                            val stream = ByteArrayOutputStream()
                            // PNG is lossless, so the quality value 99 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 99, stream)

                            val imageDirectory = ContextWrapper(context).getDir("productimages", Context.MODE_PRIVATE)
                            // The image is written to a temp file and then copied, with overwrite,
                            // into the cache name, so the cache file is only created from a fully
                            // written image.
                            val tempFile: File = File.createTempFile("duf", ".png")
                            FileOutputStream(tempFile).use { stream.writeTo(it) }
                            if (tempFile.exists()) {
                                tempFile.copyTo(File(imageDirectory.absolutePath, filePath), true)
                            }
                            tempFile.delete()

                            Log.d("IMAge Saved", filePath+ " "+ item.getTray_id())
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                }else{
                    val resource = resources.getDrawable(R.drawable.dummy_product_image, null)
                    holder.product_image.setImageDrawable(resource)
                }
            }

        } catch (e: Exception) {
            val resource: Drawable = resources.getDrawable(R.drawable.dummy_product_image, null)
            holder.product_image.setImageDrawable(resource)
            e.printStackTrace()
        }

        // Sold-out cards get the blur overlay.
        if (item.getQuantity() == 0) {
            holder.blur_effect.visibility = View.VISIBLE
        } else {
            holder.blur_effect.visibility = View.GONE
        }

        // Every bind refreshes the cart bar and the toolbar count from the fragment's totals.
        cartItemCheck()

    }

    /**
     * Looks up each child view once per inflated card, so binds reuse the references.
     */
    inner class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        val product_title: TextView = rootView.findViewById(R.id.product_title)
        val prize: TextView = rootView.findViewById(R.id.prize)
        val units_number: NumberPicker = rootView.findViewById<View>(R.id.units_number) as NumberPicker

        val units_add: LinearLayout = rootView.findViewById<View>(R.id.units_add) as LinearLayout
        val mrp: TextView = rootView.findViewById<View>(R.id.mrp) as TextView
        val product_image: ImageView = rootView.findViewById<View>(R.id.product_image) as ImageView
        val blur_effect: RelativeLayout = rootView.findViewById<View>(R.id.blur_effect) as RelativeLayout
        val desc: TextView = rootView.findViewById<View>(R.id.desc) as TextView
        val product_card_rl: RelativeLayout = rootView.findViewById<View>(R.id.product_card_rl) as RelativeLayout

    }

    }

}
