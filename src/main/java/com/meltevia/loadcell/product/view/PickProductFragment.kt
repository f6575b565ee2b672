/*
 * Opens the doors listed for one pickup, one after another: each door is opened, its items are
 * listed, and it is polled until it reports closed, then the next door follows. When no door
 * remains, the page moves to ProposedItemBillingFragment. DoorOpenModel and DoorCloseModel send
 * the requests and report back through updateDoorOpenResponse and updateDoorCloseResponse.
 * checkDoor starts each round, and doorClosedCount is the shared index that moves it on. Failed
 * requests are resent a limited number of times, after which handleNetworkError shows a timed-out
 * panel, counts the door as done and resumes; timers and a Handler schedule these steps.
 */
package com.meltevia.loadcell.product.view

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.DoorCloseModel
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the view for both door presenters, so the two models built in initVariables report
 * their results back to this fragment.
 */
class PickProductFragment : BaseFragment() , DoorOpenPresenter , DoorClosePresenter{

    override fun setLayoutId(): Int {
        // speakerbox is only assigned here; every voice prompt in the callbacks reads this
        // lateinit field.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_pick_product
    }

    /**
     * close_door_timer holds the first close check (8 s) and close_door_timer_loop holds the
     * repeat poll (3 s); each is cancelled before it is replaced, so at most one of each is
     * pending.
     */
    internal var close_door_timer: CountDownTimer? = null
    internal var close_door_timer_loop: CountDownTimer? = null
    internal var countDownTimer: CountDownTimer? = null
    internal var errorPageTimer: CountDownTimer? = null
    internal lateinit var tr: TableRow
    internal var errorTimer: CountDownTimer? = null
    private var adapter: CommonRecyclerAdapter<ProductItem>? = null
    lateinit var speakerbox: Speakerbox
    var doorCloseAttempt=0
    /**
     * Serves as both the number of doors finished and the index of the current door in doors; it
     * rises on a confirmed close and also when handleNetworkError gives up on a door.
     */
    var doorClosedCount=0

    internal var productList: ArrayList<ProductItem>? = null

    lateinit var order_id:String

    var TAG:String="PickProductFragment"

    /**
     * Retries are allowed while a count is at most 5, so counts 0 to 5 give six resends before
     * handleNetworkError; both counts go back to 0 on success and when a failed door is skipped.
     */
    private var openDoorRetryCount = 0
    private var closeDoorRetryCount = 0

    // added these as global so that it can be used in network error updated
    private var openDoorError = false

    internal lateinit var doorOpenModel: DoorOpenModel

    internal lateinit var doorCloseModel: DoorCloseModel

    lateinit var sp :  SharedPreferenceHelper

    /**
     * Door ids in the order they are opened, filled once from the doors_to_open preference.
     */
    private var doors :ArrayList<Int>?= ArrayList()

    private lateinit var paymentSuccessTimer : CountDownTimer
    /**
     * Kept in a field so that onDestroyView can drop a delayed checkDoor that is still pending.
     */
    private var checkDoorHandler: Handler? = null

    private var door_id:Int=0// door number
    var doorsToOpenCount=0
    var openDoorcount=0

     override fun initVariables(view: View){

        hideNavigation()
         (activity!! as MainActivity).hideBackBtn()
         activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
         activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
         activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
         activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

         val toolbarHeading = activity!!.findViewById<TextView>(R.id.toolbar_heading)
         toolbarHeading.text = "Door open"

         sp = SharedPreferenceHelper("Load_cell_data", context)
         doorOpenModel = DoorOpenModel(view.context, this)
         doorCloseModel = DoorCloseModel(view.context, this)

         EventLogger.addEvent(context!!, Event.PICK_PRODUCT_PAGE_LOADED, HashMap())

         //parsing doors_to_open
         val doorsToOpen = sp.getString("doors_to_open")
         // doors_to_open is read as a JSON array of ints; for example [3,5] makes doors hold 3
         // then 5, and doorsToOpenCount becomes 2.
         val jsonArray = JSONArray(doorsToOpen)
         val len = jsonArray.length()


        for (i in 0 until len) {
            doors!!.add(jsonArray.getInt(i))

            }

        // doorsToOpenCount holds the number of doors to open, not a door number.
        doorsToOpenCount= doors!!.size

         // The door panel starts hidden and is shown either at once for a VIP session or when the
         // payment success countdown ends.
         requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE

         /*
         check if its a VIP user& also check if the payment was successfull
          */

         if(sp.getBoolean(sp.getString("session_id")+"_vip_proceed")){

            (activity!! as MainActivity).hideError()
             // The flag is stored per session, under the session id followed by _vip_proceed; when
             // it is set, the overlay is hidden and no payment message is shown.
             requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility=View.VISIBLE


         }
         else{


             // payment successfull
             (activity!! as MainActivity).showError()

             // Reuses the activity's shared error overlay as a success notice: the first line
             // shows the payment successful text, the second line and the try again button are
             // hidden, the timer line is shown and the image becomes a tick.
             if(activity!=null){
                 val errorText=activity!!.findViewById<TextView>(R.id.error_text1)

                 if(errorText!=null)
                     errorText.visibility=View.VISIBLE

             }

             if(activity!=null){
                 val errorText=activity!!.findViewById<TextView>(R.id.error_text1)
                 if(errorText!=null)
                     errorText.text= resources.getString(R.string.payment_successful)

             }

             if(activity!=null){
                 val errorText=activity!!.findViewById<TextView>(R.id.error_text2)

                 if(errorText!=null)
                     errorText.visibility=View.INVISIBLE

             }

             if(activity!=null){
                 val errorText=activity!!.findViewById<TextView>(R.id.error_timer)

                 if(errorText!=null)
                     errorText.visibility=View.VISIBLE

             }

             if(activity!=null){
                 val invisibleTryAgain=activity!!.findViewById<Button>(R.id.error_tryagain)

                 if(invisibleTryAgain!=null)
                     invisibleTryAgain.visibility=View.INVISIBLE

             }

             if(activity!=null){
                 val tickImage=activity!!.findViewById<ImageView>(R.id.error_img)

                 if(tickImage!=null)
                     tickImage.background= resources.getDrawable(R.drawable.tick3,null)

             }

             // reinitializing error view
             paymentSuccessTimer=object :CountDownTimer(3000,1000){
                 override fun onTick(millisUntilFinished: Long) {
                     // Whole seconds left, zero padded; for example 2400 ms remaining shows as
                     // Resetting in 00: 02.
                     val sDuration = String.format("%02d", millisUntilFinished / 1000)
                     if(activity!=null) {
                         val errorText=activity!!.findViewById<TextView>(R.id.error_timer)
                         if(errorText!=null)
                         errorText.text = "Resetting in 00: $sDuration"
                     }


                 }

                 override fun onFinish() {
                     (activity!! as MainActivity).hideError()
                     // The door panel is revealed only here, but the door open request from
                     // checkDoor has already gone out meanwhile.
                     requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility=View.VISIBLE
                 }
             }.start()



         }

        // Starts the first door at once, without waiting for the overlay countdown to end.
        checkDoor()

    }


     internal fun checkDoor() {

        // All doors are handled once doorClosedCount reaches doorsToOpenCount. With [3, 5] that
        // happens at a count of 2. An empty doors list goes straight to billing.
        if(doorClosedCount>doorsToOpenCount-1)
        {
            // navigate to next screen
            (activity!! as MainActivity).fragmentReplace(ProposedItemBillingFragment())
            (activity!! as MainActivity).hideError()
        }
        else {
            // door_id is set here, and every later request, voice prompt and product filter for
            // this round reads it from this field.
            door_id=doors!![doorClosedCount]
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.door_tv).text = "Opening door " + door_id
            }

            // calling open door
            doorOpenModel.sendDoorOpenRequest(door_id, "")
        }
    }

    /**
     * Schedules one close request 3 s ahead; updateDoorCloseResponse calls this again on every not
     * closed answer, so together they poll every 3 s until the door reports closed.
     */
    private fun doorClosePollTimer(){
         if (close_door_timer_loop!= null) {
             close_door_timer_loop!!.cancel()
             close_door_timer_loop = null
         }

         close_door_timer_loop = object : CountDownTimer(3000, 1000) { // every 3 sec invoke door close
             override fun onTick(millisUntilFinished: Long) {}

             override fun onFinish() {
                 doorCloseModel.sendDoorCloseRequest(door_id)
             }
         }.start()

    }

    /**
     * retry also uses this for a failed close request, so each close retry waits the full 8 s
     * again.
     */
    private fun timerToCloseDoor(){
        if (close_door_timer!= null) {
            close_door_timer!!.cancel()
            close_door_timer = null
        }

        // The first close check is sent 8 seconds after the door opens. After that,
        // doorClosePollTimer takes over every 3 seconds. It is kept in close_door_timer, so
        // cancelling that field stops it.
        close_door_timer = object : CountDownTimer(8000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                // The door timer text is hidden once the first close check is sent.
                val doorTimer = requireView().findViewById<TextView>(R.id.pick_product_timer_door)
                if (doorTimer!= null) {
                    doorTimer.visibility = View.GONE

                }
                doorCloseModel.sendDoorCloseRequest(door_id)
            }
        }.start()
    }

    /**
     * Rebuilds the list for the current door_id; a new adapter is made on each call, so items from
     * the previous door are not kept.
     */
    private fun setProductPickList() {
        getProductList()
        setUpListAdapter()
        if (adapter != null) {
            adapter!!.addAll(productList!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun setUpListAdapter() {
        val layoutManager = LinearLayoutManager(context)
        val list_orders = requireView().findViewById<RecyclerView>(R.id.pick_product_list)
        list_orders.setLayoutManager(layoutManager)
        adapter = CommonRecyclerAdapter<ProductItem>(context, ArrayList<ProductItem>())
        // These two ids become views[0] and views[1] in populateFrom, that is the name field and
        // the quantity field of each row.
        val listIds = intArrayOf(R.id.list_product_name, R.id.list_product_quantity)
        adapter!!.setLayoutTextViews(R.layout.item_list_product_door_page, listIds)
        adapter!!.setPopulationListener(object : PopulationListener<ProductItem> {
            override fun onRowCreate(views: Array<View?>?) {

            }

            override fun populateFrom(row: View, position: Int, model: ProductItem, views: Array<View?>?) {
                (views!![0] as TextView).text = model.name
                (views!![1] as TextView).text = model.quantity.toString() + " Qty"

            }

            override fun itemClick(position: Int, mView: View) {

            }
        })
        list_orders.setAdapter(adapter)
    }

    /**
     * Reads proposed_item_list as an object whose skus array holds a name, qty and door_id for
     * each item, and keeps only items whose door_id equals the current door_id; with door 5, a sku
     * for door 3 is skipped.
     */
    private fun getProductList() {

        val productCategoryListJson = sp.getString("proposed_item_list")

        val productData = JSONObject(productCategoryListJson)

        try {
            val product_list = productData.getJSONArray("skus")
            productList= ArrayList()
            for (i in 0 until product_list.length()) {
                val jsonObj = product_list.getJSONObject(i)

                val model_product = ProductItem()

                // door_id and qty are parsed from their string form, so numbers and numeric
                // strings both work; a value that is not a number throws into the catch, which
                // logs and keeps the items added so far.
                val doorId=Integer.parseInt(jsonObj.get("door_id").toString())
                if (doorId.equals(door_id)) {
                    model_product.name = jsonObj.get("name").toString()
                    val qty = Integer.parseInt(jsonObj.get("qty").toString())
                    model_product.quantity = qty
                    productList!!.add(model_product)

                }
            }

        } catch (e: Exception) {


            Log.d(TAG,"parsing error in product list")
            // failure
        }
    }
    /**
     * These presenter hooks are empty, so alert and progress calls from the models change nothing
     * on this page.
     */
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }
    override fun showProgress(isCancelable: Boolean) {

    }
    override fun removeProgress() {

    }

    override fun updateDoorOpenResponse(res: String) {

        Log.d("open response", res)

        // Only a response of True, in any letter case, counts as open; any other text goes to
        // retry as a failed open.
        if (res.equals("True", ignoreCase = true)) {

            openDoorRetryCount = 0

            speakerbox.play("Door " +door_id+ " is open now")

            activity!!.runOnUiThread {
                try {

                    requireView().findViewById<TextView>(R.id.door_tv).setText("Door " +door_id+ " is open")

                    //remove loader and show product list
                    requireView().findViewById<LinearLayout>(R.id.pick_product_loader).visibility = View.GONE

                    // After a successful open, the close check is armed and this door's items are
                    // listed.
                    timerToCloseDoor()
                    setProductPickList()

                    Log.d("door is open", res!!)

                } catch (e: Exception) {
                    e.printStackTrace()

                }
            }

        } else {

            retry(true)
        }
    }

    /**
     * Runs on the UI thread and records in openDoorError which request failed; handleNetworkError
     * uses that to choose between the unable to open and unable to close text. A failed open is
     * resent at once, while a failed close waits another 8 s through timerToCloseDoor.
     */
    private fun retry(isOpenDoorReq: Boolean) {

        activity!!.runOnUiThread {
            try {
                openDoorError = isOpenDoorReq
                if (isOpenDoorReq) {
                    if (openDoorRetryCount <= 5) {
                        openDoorRetryCount++
                        speakerbox.play("please wait")
                        doorOpenModel.sendDoorOpenRequest(door_id, "")
                    } else {
                        handleNetworkError()
                    }
                } else {
                   if (closeDoorRetryCount <= 5) {
                        closeDoorRetryCount++
                        speakerbox.play("please wait")
                        timerToCloseDoor()
                    } else {
                        handleNetworkError()
                    }
                }
            } catch (e: Exception) {
                handleNetworkError()
            }
        }
    }

    /**
     * True means closed: the door counts as done and checkDoor runs 2 s later for the next door.
     * Any other answer shows the close prompt and polls again in 3 s. An exception while handling
     * the answer is treated as a failed close and retried.
     */
    override fun updateDoorCloseResponse(res: String) {
        try{
            if (res.equals("True", ignoreCase = true)) {

                closeDoorRetryCount = 0
                Log.d("response", res)
                speakerbox.play("Door " +door_id +" is closed now")
                activity!!.runOnUiThread{
                    //call check store

                    toggleDoorCloseImageText(false)

                    // Raising the count moves checkDoor on to the next id; with doors [3,5], the
                    // first close makes the count 1, so door 5 opens next.
                    doorClosedCount++
                    openDoorcount = 0
                    doorCloseAttempt = 0 //resetting the attempt count for the new open door task

                    val layout = requireView().findViewById<LinearLayout>(R.id.pick_product_loader)
                    if(layout != null)
                        layout.setVisibility(View.GONE)

                    try{

                        val doorTimer = requireView().findViewById<TextView>(R.id.pick_product_timer_door)
                        if(doorTimer != null)
                            doorTimer.setVisibility(View.GONE)

                        // Both close timers are stopped, so no more close requests go out for this
                        // door.
                        close_door_timer?.cancel()

                        close_door_timer_loop?.cancel()

                    }catch(e:Exception){e.printStackTrace()}

                    // The handler is stored so that onDestroyView can remove this pending call.
                    checkDoorHandler = Handler()
                    checkDoorHandler!!.postDelayed({
                        checkDoor()
                    },2000)
                }
            }
            else {
                activity!!.runOnUiThread{
                    toggleDoorCloseImageText(true)
                    doorClosePollTimer()
                }
                // This is spoken on every not closed answer, so the prompt repeats about every 3 s
                // while the door stays open.
                speakerbox.play(" Please close door "+door_id)

            }
        }catch(e:Exception){
            e.printStackTrace()
            retry(false)
        }
    }

    /**
     * true shows the close prompt and false shows the closed message, both naming door_id.
     */
    internal fun toggleDoorCloseImageText(status: Boolean = true) {
        try {

                if (status)
                    requireView().findViewById<TextView>(R.id.door_tv).setText("PLEASE CLOSE DOOR " + door_id)
                else
                    requireView().findViewById<TextView>(R.id.door_tv).setText("Door " + door_id + " is closed")


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun updateCheckDoorResponse(res: String?) {

    }

    override fun handleOpenDoorError() {
       // A failed open request takes the same retry path as an open response that is not True.
       retry(true)
    }

    override fun handleCheckDoorError(s: String) {

    }

    /**
     * Gives up on the current door: it is counted as done, retry counts and door timers are
     * cleared, and a timed-out panel replaces the door panel until errorPageTimer resumes with
     * checkDoor. For example, with doors [3,5], if door 3 fails the count becomes 1 and door 5 is
     * tried after the pause.
     */
    override fun handleNetworkError() {
        activity!!.runOnUiThread {
            try {

                // marking the door as closed even when its not closed online, so that it can proceed
                doorClosedCount++
                // the next door starts with its own retries
                openDoorRetryCount = 0
                closeDoorRetryCount = 0

                close_door_timer_loop?.cancel()
                close_door_timer?.cancel()
                countDownTimer?.cancel()

                requireView().findViewById<TextView>(R.id.door_timer).setVisibility(View.VISIBLE)
                requireView().findViewById<Button>(R.id.door_tryagain).setVisibility(View.GONE)
                requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.VISIBLE

                // If this runs without going through retry, the text follows whatever value retry
                // last stored in openDoorError.
                if (!openDoorError) {

                    requireView().findViewById<TextView>(R.id.door_text1).text = "Unable to close door " + door_id

                } else {
                    requireView().findViewById<TextView>(R.id.door_text1).text = "Unable to open door " + door_id

                }
                errorPageTimer()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Counts down 5 s on the timed-out panel, so 3400 ms left shows as 00: 03. It then restores
     * the toolbar and the door panel and calls checkDoor, which opens the next door or goes to
     * billing.
     */
    private fun errorPageTimer() {

        if (errorPageTimer != null) {
            errorPageTimer!!.cancel()
            errorPageTimer = null
        }

        errorPageTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val sDuration = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<TextView>(R.id.door_timer).text = "00: $sDuration"
            }

            override fun onFinish() {

                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.GONE

                close_door_timer_loop?.cancel()
                close_door_timer?.cancel()

                checkDoor()

            }
        }.start()

    }

    fun hideNavigation() {
        if (activity != null && activity!!.window != null && activity!!.window.decorView != null) {
            // The immersive sticky flags keep the status and navigation bars hidden; they only
            // show briefly after a swipe from the edge.
            activity!!.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater,container,savedInstanceState)
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        // No base view presenter is returned; the two door models built in initVariables fill that
        // role for this page.
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // No timer or pending door check may run on once the page is gone.
        if (::paymentSuccessTimer.isInitialized) paymentSuccessTimer.cancel()
        close_door_timer?.cancel(); close_door_timer_loop?.cancel(); errorPageTimer?.cancel()
        checkDoorHandler?.removeCallbacksAndMessages(null)
    }
}
