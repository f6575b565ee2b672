/*
 * Runs the refill screen: the user enters a refill id, the model starts the refill, and the server
 * reply either goes straight to a door check or opens a mismatch report in which trays are listed
 * before a second door check. RefillSlotModel gets this fragment as its presenter and answers
 * through the update* and handle* callbacks. Those callbacks post view work to the UI thread.
 * State carried between steps lives in fields: refillId, isRefillSucess, and the map of mismatched
 * items keyed by tray and SKU. A completed refill shows a success page and is followed by an
 * inventory check and product image sync.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.ImageUrl
import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.RefillSlotModel
import com.meltevia.loadcell.Settings.presenter.RefillSlotPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class RefillSlotFragment : BaseFragment(), RefillSlotPresenter {

    /**
     * Left empty; progress is instead shown by toggling the refill_slot_loader layout in
     * callStartRefill and submitData.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_refill_slot
    }

    /**
     * No base view presenter is used; the model talks back through the RefillSlotPresenter methods
     * instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    private var TAG = this.javaClass.simpleName
    /**
     * Set by updateStartRefillResponse; true only when the server reported no tray mismatches, and
     * read by updateCheckDoorResponse to choose between an empty completion and sending the report
     * list.
     */
    private var isRefillSucess = false
    /**
     * Cleared whenever the error shown is a generic text rather than a message taken from the
     * server response.
     */
    internal var isMessageFound = true
    internal lateinit var refillSlotModel: RefillSlotModel
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    /**
     * Mismatch items keyed "tray_id,sku_id"; its values, not the items list, are what getListData
     * sends on completion.
     */
    internal var map = HashMap<String, RefillItem>()
    internal var networkErrorTimer: CountDownTimer? = null
    /**
     * Set only when a mismatch response yields no parsable items.
     */
    internal var errorFound = false
    internal var isImageSynced = false
    private lateinit var imageList: ArrayList<ImageUrl>

    /**
     * Prepares the toolbar and the entry form, builds the model and the error timer, and wires
     * both buttons; the entry layout is shown while the loader and report layouts are hidden.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        (activity!! as MainActivity).setToolbarSetting()
        // The back button leads to SettingsDoorFragment from this entry state; setQuantityPage
        // later rebinds it.
        activity?.let {
            val backBtn = it.findViewById<Button>(R.id.back_btn)
            if (backBtn != null) {
                backBtn.setOnClickListener {
                    (activity!! as MainActivity).fragmentReplace(SettingsDoorFragment())
                    (activity!! as MainActivity).hideError()
                }
            }
        }
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.enter_refill_id)
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The last refill id is read from this preference store to prefill the field below.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.REFILL_SLOT_PAGE_LOADED, java.util.HashMap())

        this.view!!.findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility = View.VISIBLE
        this.view!!.findViewById<RelativeLayout>(R.id.refill_slot_report).visibility = View.GONE
        this.view!!.findViewById<LinearLayout>(R.id.refill_slot_loader).visibility = View.GONE


        // The model receives this fragment as its callback target, so every server reply returns
        // through the override methods below.
        refillSlotModel = RefillSlotModel(view.context, this)
        isImageSynced = false


        // Five-second countdown with one tick per second; it is only created here, and when it
        // finishes it leaves for MachineSettings.
        errorTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example 3,600 ms left gives 3,600 / 1000 = 3, formatted "03", shown as
                // "00:03 sec left".
                val strSec = String.format("%02d", millisUntilFinished / 1000)
                activity?.findViewById<TextView>(R.id.error_timer)?.let {
                    it.text = "00:$strSec sec left"
                }
            }

            override fun onFinish() {
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
                (activity!! as MainActivity).hideError()
            }
        }

        // An empty stored value leaves the field blank.
        refillId = sp.getString("refill_id")
        if (refillId.length > 0) {
            this.view!!.findViewById<EditText>(R.id.refill_id).setText(refillId)
        }
        this.view!!.findViewById<EditText>(R.id.refill_id).requestFocus()
        // The keyboard is forced 100 ms later, after the focus request above.
        Handler().postDelayed(object: Runnable{
            override fun run() {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        },100)


        var submitButton = this.view!!.findViewById<CircularProgressButton>(R.id.submit_button)
        // An empty id shows a toast and makes no call; otherwise the typed id is stored in
        // refillId, where later steps read it.
        submitButton.setOnClickListener {
            refillId = this.view!!.findViewById<EditText>(R.id.refill_id).text.toString();
            if (refillId.length > 0) {
                callStartRefill();
            } else {
                refillId = "";
                Toast.makeText(context!!, "Please enter the refill id.", Toast.LENGTH_SHORT).show();
            }
        };


        // The report page's submit button starts a door check; the mismatch list is sent only
        // after the doors are confirmed closed.
        var report_button = this.view!!.findViewById<CircularProgressButton>(R.id.submit)
        report_button.setOnClickListener {
            submitData()
        }
    }

    /**
     * Applies sticky immersive full-screen flags that hide both the status bar and navigation bar;
     * it is called again after the refill call succeeds.
     */
    fun hideNavigation() {
        var decorView = activity!!.getWindow().getDecorView()
        val uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decorView.systemUiVisibility = uiOptions
    }

    internal var refillId: String = ""

    /**
     * Switches to the loader state and asks the model to start the refill for refillId; the answer
     * arrives in updateStartRefillResponse or an error handler.
     */
    private fun callStartRefill() {
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Getting refill status"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.refill_slot_loader).visibility = View.VISIBLE
        (activity!! as MainActivity).hideError()
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_report).visibility = View.GONE
        refillSlotModel.startRefillCall(refillId)
    }

    /**
     * Shows the loader and asks the model whether the doors are closed; the answer arrives in
     * updateCheckDoorResponse.
     */
    private fun submitData() {
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Processing refill data please wait."
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.refill_slot_loader).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_report).visibility = View.GONE
        refillSlotModel.checkDoorOpen()
    }

    /**
     * A reply with door_close true completes the refill; false shows an error naming door_id; any
     * parse failure shows the generic error.
     */
    override fun updateCheckDoorResponse(res: String?){
        try{
            val response = JSONObject(res)
            if(response.getBoolean("door_close")){
                activity!!.runOnUiThread(
                {
                    // With no mismatches the refill is completed with an empty array; otherwise
                    // the report list built from map is sent.
                    if(isRefillSucess){
                        refillSlotModel.completeRefill(JSONArray(),refillId)
                    }else{
                        getListData();
                    }

                });
            }else{
                val door_id = response.getString("door_id");
                handleCheckDoorError("Doors are not locked properly.Please close door " + door_id);
            }
        }catch(e:Exception){
            e.printStackTrace();
            handleCheckDoorError("We are facing some technical issues Please try again later.");
        }
    }

    /**
     * On success the keyboard is closed, then the tray_mismatches array picks the path: an empty
     * array goes to the door check, anything else goes to the report page.
     */
    override fun updateStartRefillResponse(res: String?) {
        try{
            val response = JSONObject(res)
            Log.d("response body:", response.toString() + "val:" + response.has("message "))
            // View work runs inside runOnUiThread, while the failure branches call
            // handleStartRefillError, which posts to the UI thread itself.
            if(response.getBoolean("success")){
                activity!!.runOnUiThread(
                        { hideNavigation();
                            imm.hideSoftInputFromWindow(view!!.findViewById<EditText>(R.id.refill_id).windowToken,0);
                            // The array is compared by its JSON text, so only a literal empty
                            // array counts as no mismatch.
                            if(response.getJSONArray("tray_mismatches").toString().equals("[]")){
                                isRefillSucess = true;
                                refillSlotModel.checkDoorOpen();
                            }else{
                                isRefillSucess = false;
                                getObjectFromJson(res);
                            }
                        });
            }else{
                isRefillSucess = false;
                // The server's own message is shown when present; otherwise a generic text is
                // shown and isMessageFound is cleared.
                if(response.has("message"))
                {
                    val message:String = response.getString("message");
                    handleStartRefillError(message);
                }else
                {
                    isMessageFound = false;
                    handleStartRefillError("We are facing some technical issues Please try again later.");
                }
            }
        }catch(e:Exception){
            e.printStackTrace();
            isMessageFound = false;
            handleStartRefillError("Refill failed, We are facing some technical issues Please try again later.");
        }
    }

    /**
     * Success shows the success page and starts the inventory check; a failure shows the server
     * message, and a parse error shows a generic text.
     */
    override fun updateRefillStatusResponse(res:String?){
        try{
            val response = JSONObject(res);
            if(response.getBoolean("success")) {
                activity!!.runOnUiThread(
                        {
                            handleSuccessPage("Refill Success.\nSyncing product images please wait.");
                            refillSlotModel.checkInventory();
                        }
                );
            }else{
                val message = response.getString("message");
                handleRefillStatusError(message);
            }
        }catch (e:Exception){
            e.printStackTrace();
            isMessageFound = false;
            handleRefillStatusError("Refill failed, We are facing some technical issues Please try again later.");
        }
    }

    /**
     * Builds items for display and map for submission from tray_mismatches, then opens the report
     * page; if no entry parses, the start-refill error is shown instead.
     */
    private fun getObjectFromJson(res: String?){
        val jObj = JSONObject(res);
        try{
            val jArray = jObj.getJSONArray("tray_mismatches");
            // Both lists are replaced on each call, and resultItems is rebuilt again in
            // getListData.
            items = ArrayList();
            resultItems = ArrayList();
            for(i in 0 until jArray.length()){
                try {
                    val json_data = jArray.getJSONObject(i);
                    val item = RefillItem();
                    // Each field is read as text and parsed to an int, so a numeric string and a
                    // JSON number are both accepted.
                    item.tray_id = Integer.parseInt(json_data.get("tray_id").toString());
                    item.sku_name = json_data.get("sku_name").toString();
                    item.setQuantity_in_db(Integer.parseInt(json_data.get("quantity_in_db").toString()));
                    item.setQuantity_on_tray(Integer.parseInt(json_data.get("quantity_on_tray").toString()));
                    item.sku_id = Integer.parseInt(json_data.get("sku_id").toString());
                    var mapKey = "";
                    // For example tray 4 with SKU 12 gives key "4,12"; a repeat of that key keeps
                    // the first item in items but puts the later item in map.
                    mapKey+=item.tray_id.toString() + "," + item.sku_id.toString();
                    if(!map.containsKey(mapKey)){
                        items!!.add(item);
                    }
                    map[mapKey] = item
                }catch (e: java.lang.Exception) {
                    Log.d("RefillSlotFragment", "Json parsing error");
                }
            }
            if(items == null || items!!.isEmpty()){
                errorFound = true;
                isMessageFound = false;
                handleStartRefillError("Error parsing refill json. Try again later");
            }else{
                fillReportView();
            }

        }catch (e:Exception){
            e.printStackTrace();
            // Reached when tray_mismatches is absent or not an array; the response's message is
            // shown instead.
            val message = jObj.getString("message");
            handleStartRefillError(message);
        }
    }

    private var adapter: CommonRecyclerAdapter<RefillItem>? = null
    /**
     * Switches to the report layout and points the back button at SetupFragment.
     */
    fun setQuantityPage(){
       (activity!! as MainActivity).hideBackBtn()
       activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
       (activity!! as MainActivity).setToolbarSetting()
       activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
       activity!!.findViewById<TextView>(R.id.toolbar_heading).text =
                "Quantity Mismatch\nPlease enter the actual quantity as per refill entry"
       activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
       activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        activity!!.findViewById<Button>(R.id.back_btn)
                .setOnClickListener{
                    (activity!! as MainActivity).fragmentReplace(SetupFragment());
                    (activity!! as MainActivity).hideError()
                }
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_main_layout).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.refill_slot_loader).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.refill_slot_report).visibility = View.VISIBLE
    }

    /**
     * The adapter is rebuilt empty before the parsed items are added.
     */
    private fun fillReportView(){
        setQuantityPage();
        setUpAdapter();
        if(adapter != null){
            adapter!!.addAll(items!!);
            adapter!!.notifyDataSetChanged();
        }
    }


    internal var items: ArrayList<RefillItem>? = null;
    private var resultItems:ArrayList<RefillItem>? = null;

   /**
    * The ids are passed in the same order as the fields each row of item_list_refill binds; row
    * filling is left to RefillSlotPopulationListener, which holds this fragment.
    */
   private fun setUpAdapter(){
       val layoutManager = LinearLayoutManager(context)
       view!!.findViewById<RecyclerView>(R.id.refillRecyclerView).layoutManager = layoutManager
       val dividerItemDecoration = DividerItemDecoration(
               view!!.findViewById<RecyclerView>(R.id.refillRecyclerView).context,
               layoutManager.orientation)
       view!!.findViewById<RecyclerView>(R.id.refillRecyclerView).addItemDecoration(dividerItemDecoration)
       adapter = CommonRecyclerAdapter(
               context,
               ArrayList())
       val ids = intArrayOf(
               R.id.tray_id,
               R.id.sku_name,
               R.id.quantity_in_db,
               R.id.quantity_on_tray,
               R.id.sku_id,
               R.id.item_check
       )
       // The counter is reset each time a new adapter is created.
       checkCount = 0;
       adapter!!.setLayoutTextViews(R.layout.item_list_refill, ids)
       adapter!!.setPopulationListener(RefillSlotPopulationListener(
               this@RefillSlotFragment)
       )

       view!!.findViewById<RecyclerView>(R.id.refillRecyclerView).adapter = adapter;
   }


    /**
     * Serializes every map value with Gson, parses the text into an org.json array, and sends it
     * with refillId to complete the refill.
     */
    private fun getListData() {
        val gson = Gson()
        resultItems = ArrayList();
        for ((key, value) in map.entries){
            resultItems!!.add(value);
        }
        var itemsJson = "";
        itemsJson = itemsJson.plus(Gson().toJson(
                resultItems));
        Log.d("result", JSONArray(itemsJson).toString());
        refillSlotModel.completeRefill(JSONArray(itemsJson),refillId);
    }

    /**
     * Each error handler posts its runnable to the UI thread; the catch covers a fragment no
     * longer attached, where activity!! throws.
     */
    override fun handleCheckDoorError(s: String) {
        try {
            activity!!.runOnUiThread(CheckDoorErrorRunnable(this, s))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun handleNetworkError() {
        activity!!.runOnUiThread(
                NetworkErrorRunnable(this)
            )
    }

    /**
     * A failed image list request still ends on the success page, with a failure text.
     */
    override fun handleGetImageUrlListError() {
        handleSuccessPage("Image Sync failed")
    }

    /**
     * Reads sku_id and image from each data entry into imageList and passes a non-empty list to
     * AppUtility.addProducts; every outcome handled here, including a parse error, ends on the
     * success page.
     */
    override fun updateGetImageUrlListResponse(res: String?) {
        try {
            val response = JSONObject(res)
            Timber.d("updateGetImageUrlListResponse: $response")
            // response["success"] yields the raw stored value, which is compared with the strings
            // "true" and "false".
            if (response["success"] == "true") {

                val jsonArrayData = response.getJSONArray("data")
                imageList = ArrayList()
                for (i in 0 until jsonArrayData.length()) {
                    val jObj = jsonArrayData.getJSONObject(i)

                    val tempImage = ImageUrl()
                    tempImage.skuId = jObj.optString("sku_id")
                    tempImage.imageUrl = jObj.optString("image")
                    imageList.add(tempImage)
                }
                if (imageList.size != 0) {
                    val result = AppUtility.addProducts(context!!, imageList)
                    if (result) {
                        handleSuccessPage("Image Sync success")
                    } else {
                        handleSuccessPage("Image Sync success")
                    }
                } else {
                    handleSuccessPage("Image Sync success")
                }
            } else if (response["success"] == "false") {
                handleSuccessPage("Image Sync success")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleSuccessPage("Image Sync success")
        }
    }

    override fun handleRefillStatusError(s: String) {
        try {
            activity!!.runOnUiThread(RefillStatusErrorRunnable(this,s))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun handleStartRefillError(s: String) {
        try {
            activity!!.runOnUiThread(StartRefillErrorRunnable(this, s))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Built in initVariables and cancelled in onDestroyView.
     */
    internal var errorTimer: CountDownTimer? = null

    /**
     * Reset to zero each time setUpAdapter builds a new adapter.
     */
    internal var checkCount = 0
     @SuppressLint("MissingSuperCall")
     override fun onDestroyView() {
         super.onDestroyView()
         errorTimer!!.cancel()
     }

    /**
     * Posts SuccessPageRunnable with the given text to the UI thread; it is used both after the
     * refill completes and after the image sync.
     */
    fun handleSuccessPage(s:String) {
        try {
            activity!!.runOnUiThread(SuccessPageRunnable(this, s))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
