/*
 * Runs the door session for a vending cabinet screen: it builds a selectable tile for each door
 * listed in shared preferences, opens the selected doors one at a time, and polls each open door
 * until the server reports it closed. DoorOpenModel and DoorCloseModel send the requests and
 * report back through updateDoorOpenResponse, updateDoorCloseResponse and the error callbacks,
 * which drive the next step. State shared across these calls is door_id (the door in progress),
 * the checked array ("false", "true" or "closed" per door) and the counters that decide when to
 * move to ItemBillingFragment. Five CountDownTimers pace the flow: a 60 s page timeout, an 8 s
 * wait before the first close check, a 2 s close poll, and a 5 s error countdown. On an open or
 * close failure, checkForRefund sends a zero-amount refund or debit request for the stored payment
 * type.
 */
package com.meltevia.loadcell.Door.view

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.DoorCloseModel
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CarouselEffectTransformer
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.MyPagerAdapter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import `in`.goodiebag.carouselpicker.CarouselPicker

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * This screen lets the user pick doors, opens them one at a time, polls each door until it reports
 * closed, and then moves to billing. A door failure moves on to the next door after a countdown;
 * a page timeout ends on a countdown that restarts the session.
 */
class DoorOpenFragment : BaseFragment(), DoorOpenPresenter, DoorClosePresenter, ItemBillingPresenter {
    /**
     * Number of tiles currently selected; the tile click listener raises and lowers it, and
     * checkDoor compares doorClosedCount against it to decide between opening another door and
     * going to billing.
     */
    var selectedDoorCount = 0
    /**
     * Guard in checkDoor's loop: it is set to 1 by the first selected door found, so one pass
     * sends at most one open request.
     */
    var openDoorcount = 0
    /**
     * Indexed by door number (1..doorSize, slot 0 unused): "false" for an unselected tile, "true"
     * once selected, "closed" after the server confirms the close; null for doors that got no
     * tile.
     */
    internal var checked: Array<String?> = arrayOfNulls(10)
    var doorSize = 4
    /**
     * Tile per door number, kept so checkDoor can disable every tile once a door is being opened.
     */
    internal var buttonHolder: Array<RelativeLayout?> = arrayOfNulls(10)
    /**
     * Count of active tiles placed so far by createDoor; its parity decides whether a tile starts
     * a new TableRow.
     */
    var activeDoor: Int = 0
    /**
     * Holds "active" at each door number listed in the stored door_id string, null elsewhere;
     * createDoor builds tiles only for "active" entries.
     */
    internal var doorActive: Array<String?> = arrayOfNulls(10)
    /**
     * checkDoor moves to billing once this reaches selectedDoorCount.
     */
    var doorClosedCount: Int = 0
    /**
     * Stays 0 until the first successful open, so the selection layout and open button are hidden
     * only on that first success.
     */
    var doorTransactionCount: Int = 0
    var doorCloseAttempt: Int = 0
    internal lateinit var imageItems: MutableList<Int>
    internal lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    /**
     * The door currently being opened or polled; open and close requests, speech, event logging
     * and on-screen texts all read it.
     */
    var door_id: Int = 0
    internal lateinit var tr: TableRow

    lateinit var sp: SharedPreferenceHelper

    private lateinit var handlerTimer: Handler

    /**
     * 60 s page timeout started by pageTimeoutTimer; cancelled when an error screen appears.
     */
    internal var countDownTimer: CountDownTimer?=null
    /**
     * Single 8 s wait between a successful open and the first close check.
     */
    internal var close_door_timer: CountDownTimer?=null
    /**
     * 2 s delay between repeated close checks while the door is still reported open.
     */
    internal var close_door_timer_loop: CountDownTimer?=null
    internal var errorTimer: CountDownTimer?=null
    /**
     * 5 s countdown on the error screen, restarted by each errorPageTimer call.
     */
    internal var errorPageTimer: CountDownTimer?=null
    /**
     * Carousel page to show for the next door that opens; reset to 0 by setupViewPager and
     * advanced after each successful open.
     */
    internal var carouselDoorCount = 0

    /**
     * Labels and icons are indexed by door number minus one, so door 1 uses the first entry of
     * each array.
     */
    internal var doorText = arrayOf("DOOR 1","DOOR 2","DOOR 3","DOOR 4")

    internal var doorIcon = arrayOf(R.drawable.cold_section, R.drawable.snacks, R.drawable.beverages,
        R.drawable.package_food)

    internal var dooropenIcon = arrayOf(R.drawable.open_door_coldsection, R.drawable.open_door_packagefood, R.drawable.open_door_beverages,
        R.drawable.open_door_packagefood)

    internal lateinit var doorOpenModel: DoorOpenModel
    internal lateinit var doorCloseModel: DoorCloseModel
    internal lateinit var itemBillingModel: ItemBillingModel
    lateinit var speakerbox: Speakerbox
    lateinit var order_id: String
    internal var doorCloseFadeInAnimation: Animation?=null
    /**
     * True while the "please close door" alert is on screen, so repeated "not closed" answers do
     * not restart its fade-in.
     */
    internal var isAnimating: Boolean=false


    /**
     * Besides giving the layout, this creates the Speakerbox that the open and close callbacks use
     * to announce door state.
     */
    override fun setLayoutId(): Int {

        // Create the instance of speak box object
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_door_open
    }


    @SuppressLint("RestrictedApi")
    override fun initVariables(view: View) {
        // hide bottom nav bar once the fregment switched
        hideNavigation()
        // hide toolbar layout
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        // set toolbar heading to select doors
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Select Doors"
        //hide cart items till user select his doors
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        // Initialise presenter insteance

        itemBillingModel = ItemBillingModel(view.context, this@DoorOpenFragment)

        // sherecd preferenc helper
        sp = SharedPreferenceHelper("Load_cell_data", context)

        // Both models get this fragment as their callback target; their results arrive in
        // updateDoorOpenResponse, updateDoorCloseResponse and the error handlers below.
        doorOpenModel = DoorOpenModel(view.context, this@DoorOpenFragment)
        doorCloseModel = DoorCloseModel(view.context, this@DoorOpenFragment)

        // show loader
        requireView().findViewById<LinearLayout>(R.id.loader).visibility = View.VISIBLE
        // log door page loaded event
        EventLogger.addEvent(context!!, Event.DOOR_PAGE_LOADED, HashMap<String, Any>())
        //get door id from shared preference
        val doorString = sp.getString("door_id")
        //get door size from shared preference
        if(sp.getString("doorSize").isNotEmpty()){
            // doorSize stays 4 when nothing is stored; a stored value must be a whole number,
            // since toInt() throws otherwise.
            doorSize = sp.getString("doorSize").toInt()
        }
        //calculate active door
        var door:Int = 0
        // Each character is read as a single digit and marks that door number active, e.g. "24"
        // sets doorActive[2] and doorActive[4]; digits must index within the 10-slot array.
        for (i in doorString.indices) {
            door = doorString[i] - '0'
            doorActive[door] = "active"
        }
        //disable loader
        requireView().findViewById<LinearLayout>(R.id.loader).visibility = View.INVISIBLE
        // show toolbar layout
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()

        //create door as per door size
        createDoor()
        //initiate 1 min page timeout timer
        pageTimeoutTimer()

        // door open button onclick listener
        requireView().findViewById<CircularProgressButton>(R.id.open_door).setOnClickListener(OpenDoorClickListener(this))
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(CancelOrderClickListener(this))

    }

    /**
     * Cancels any earlier page timer first, so only one timeout is ever pending; ticks are unused
     * and only the finish matters.
     */
    private fun pageTimeoutTimer() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        countDownTimer = object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // After 60 s this logs the timeout and starts error countdown 1, which ends by
            // restarting MainActivity; an exception here, such as context!! on a detached
            // fragment, is printed and swallowed.
            override fun onFinish() {
                try {
                    EventLogger.addEvent(context!!,Event.DOOR_ERROR_TIMEOUT_01,HashMap<String, Any>())
                    errorPageTimer(1)
                }catch(e: Exception){
                    e.printStackTrace()
                }

            }

        }.start()

    }

    /**
     * Immersive sticky mode lets a swipe show the bars briefly; they hide again without this being
     * called a second time.
     */
    fun hideNavigation() {
        // Hide bottom nav bar

        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Cancels the previous error countdown so two countdowns never update error_txt or restart the
     * activity twice.
     */
    internal fun errorPageTimer(errorID:Int) {
        if (errorPageTimer != null) {
            errorPageTimer?.cancel()
            errorPageTimer = null
        }
        // A door error (2) marks the door done and continues with the next door, as its text says.
        if (errorID == 2) { errorPageTimer = ErrorPageTimer(this, errorID, 5000L, 1000L).start(); return }
        // Any other id (the page timeout passes 1) counts down 5 s; integer division shows whole
        // seconds, so 3400 ms left reads "3s".
        errorPageTimer = object : CountDownTimer(5000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                activity!!.findViewById<TextView>(R.id.error_txt).text="PLEASE TRY AGAIN\n NEW SESSION IN ${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                try {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and
                    // finishes activities above it; isRestart=1 goes with it.
                    val intent = Intent(context, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("isRestart",1)
                    context?.startActivity(intent)
                }catch (e:Exception) {
                    e.printStackTrace()
                }
            }

        }.start()
    }

    /**
     * timer until door close successfull
     */
    private fun doorClosePollTimer() {
        // Cancels any pending poll first, so at most one close check is scheduled at a time.
        if (close_door_timer_loop != null) {
            close_door_timer_loop?.cancel()
            close_door_timer_loop = null
        }
        close_door_timer_loop = object : CountDownTimer(2000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // The answer goes to updateDoorCloseResponse, which calls this method again on any
            // answer other than "True"; this gives a check every 2 s until the door closes or an
            // error stops it.
            override fun onFinish() {
                doorCloseModel.sendDoorCloseRequest(door_id)
            }

        }.start()
    }


    /**
     * waits after the door is opened, then starts checking whether it is closed
     */
    private fun timerToCloseDoor() {
        if (close_door_timer != null) {
            close_door_timer?.cancel()
            close_door_timer = null
        }

        // The first close check runs 8 s after the door opens. It is kept in close_door_timer, so
        // an error screen, the door's close or leaving the page cancels it.
        close_door_timer = object : CountDownTimer(8000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // Hides the door timer text before the first close check, which may follow a
                // successful open.
                requireView().findViewById<TextView>(R.id.timer_door)?.visibility = View.INVISIBLE
                // Call api to check door is closed
                doorCloseModel.sendDoorCloseRequest(door_id)
            }
        }.start()
    }

    /**
     * create door as per the selected doors size and door activity
     */
    private fun createDoor() {
        // Every other active door starts a new TableRow, so two doors share each row.
        for (i in 1..doorSize) {
            // Door numbers not marked active get no tile, no checked entry and no buttonHolder
            // slot.
            if(doorActive[i] == "active") {
                //if door is active, then create tablerow. the 1st, 3rd, ... active door starts a new row, the next one continues it
                if (activeDoor % 2 == 0) {
                    tr = TableRow(context)
                    requireView().findViewById<TableLayout>(R.id.table_layout).addView(tr)
                    tr.gravity = Gravity.CENTER
                    tr.setPadding(20, 20, 0, 20)
                }

                // create image view with border
                // Create the instance of relative layout object
                val relativeLayout = RelativeLayout(context)
                relativeLayout.minimumHeight = 250        // In pixels.
                relativeLayout.minimumWidth = 250         // In pixels.
                relativeLayout.background = resources.getDrawable(R.drawable.border,null)


                // Full width, and the picture's own height so the label below it stays inside the tile
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT

                )

                val imv = ImageView(context)
                // The door number is used as the image's view id so the label's BELOW rule can
                // reference it; the ids only need to be unique within one tile.
                imv.id = i
                // doorIcon[i-1] maps door 1 to the first icon; door numbers above the array length
                // would fail here.
                imv.background = resources.getDrawable(doorIcon[i-1],null)
                relativeLayout.addView(imv,lp)

                // Specify wrap content for layout parameters
                val labelParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )

                // Get the text view instance
                val tv = TextView(context)
                tv.text = doorText[i-1]
                tv.setTextColor(Color.BLACK)
                labelParams.setMargins(0,15,0,0)
                labelParams.addRule(RelativeLayout.BELOW, imv.id)
                labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE)
                relativeLayout.addView(tv,labelParams)

                // Counted after the row decision above: with active doors 1, 2 and 4, door 1 sees
                // 0 and starts a row, door 2 sees 1 and joins it, door 4 sees 2 and starts a new
                // row.
                if (doorActive[i] == "active") {
                    activeDoor += 1
                } else if (doorActive[i] == null) {
                    relativeLayout.isEnabled = false
                }

                tr.addView(relativeLayout)


                // Each tile is followed by a 30 px wide spacer, which keeps the two tiles of a row
                // apart.
                val spacer = Space(context)
                spacer.minimumHeight = 150
                spacer.minimumWidth = 30
                tr.addView(spacer)
                // Every tile starts unselected; only tiles set to "true" by a tap are considered
                // by checkDoor and setupViewPager.
                checked[i] = "false"

                // Tapping a tile toggles its selection and keeps selectedDoorCount as the number of
                // selected tiles. The open button is visible only while that count is above zero.
                relativeLayout.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v:View) {
                        if (checked[i] == "false") {
                            // The 5 px padding insets the content, so the selected border drawable
                            // shows around it.
                            relativeLayout.setPadding(5,5,5,5)
                            relativeLayout.background = resources.getDrawable(R.drawable.border_selected,null)
                            checked[i] = "true"
                            selectedDoorCount += 1;
                        } else {
                            relativeLayout.setPadding(0,0,0,0)
                            relativeLayout.background = resources.getDrawable(R.drawable.border,null)

                            checked[i] = "false"
                            selectedDoorCount -= 1;
                        }
                        if (selectedDoorCount > 0) {
                            requireView().findViewById<CircularProgressButton>(R.id.open_door).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<CircularProgressButton>(R.id.open_door).visibility = View.INVISIBLE
                        }
                    }
                })

                // Kept so checkDoor can disable this tile once opening begins.
                buttonHolder[i] = relativeLayout

            }
        }
    }


    /**
     * function to open door
     */
    fun checkDoor() {
        //check any door is remaining to open
        if (doorClosedCount < selectedDoorCount) {
            // Disables every tile so the selection cannot change mid-session, then requests the
            // lowest-numbered door still marked "true"; doors marked "closed" are skipped. With
            // doors 2 and 4 selected and neither closed, door 2 is requested first.
            for (i in 1..doorSize) {
                buttonHolder[i]?.setEnabled(false)
                if (checked[i] == "true" && openDoorcount == 0) {
                    openDoorcount = 1
                    door_id = i
                    // send request to open door
                            doorOpenModel.sendDoorOpenRequest(door_id,"")
                }
            }

        }else{

            //when all door is closed, redirart to billing page
            (activity!! as MainActivity).fragmentReplace(ItemBillingFragment())
        }
    }

    /**
     * carousel picker initialisation
     */
    fun carouselInit() {
        // With clipChildren off, neighbouring pages stay visible beside the centred one. The
        // offscreen limit of 3 keeps three pages on each side alive for the carousel transformer.
        requireView().findViewById<ViewPager>(R.id.viewpagerTop).clipChildren = false
        requireView().findViewById<ViewPager>(R.id.viewpagerTop)!!.pageMargin = 5
        requireView().findViewById<ViewPager>(R.id.viewpagerTop)!!.offscreenPageLimit = 3
        requireView().findViewById<ViewPager>(R.id.viewpagerTop)!!.setPageTransformer(false, CarouselEffectTransformer(context))
    }

    /**
     * To initialise  the carousel picker
     */
    internal fun setupViewPager() {
        // Collects open-door images for the selected doors in ascending door order, the order
        // checkDoor opens them, so page k matches the k-th door opened and carouselDoorCount can
        // index it.
        imageItems = ArrayList()
        for (i in 1..doorSize) {
            if (checked[i] == "true") {
                imageItems.add(dooropenIcon[i-1])
            }
        }

        carouselDoorCount = 0
        // set door open background images
        val adapter = MyPagerAdapter(context, imageItems.toIntArray(), 1)
        requireView().findViewById<ViewPager>(R.id.viewpagerTop).adapter = adapter

        // transparent images as background
        val backgroundAdapter = MyPagerAdapter(context, dooropenIcon.toIntArray(), 2)
        requireView().findViewById<ViewPager>(R.id.viewPagerBackground).adapter = backgroundAdapter
        requireView().findViewById<ViewPager>(R.id.viewpagerTop)!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Last page selected in the top pager; the background pager jumps to it once scrolling
            // goes idle.
            var index: Int = 0
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    requireView().findViewById<ViewPager>(R.id.viewPagerBackground).currentItem = index
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Scrolls the background in step with the top pager: with width 400, position 1
                // and offset 0.5 it scrolls to 600 px.
                val width = requireView().findViewById<ViewPager>(R.id.viewPagerBackground).width
                requireView().findViewById<ViewPager>(R.id.viewPagerBackground).scrollTo(
                    (width * position + width * positionOffset).toInt(), 0
                )

            }

            override fun onPageSelected(position: Int) {
                index = position
            }
        })

    }

    /**
     * A case-insensitive "True" means the door is closed. Marking it "closed" keeps checkDoor from
     * picking it again, and doors 1 to 4 each log their own event. Any other answer shows the
     * close alert and re-arms the 2 s poll. An exception, for example from a detached activity, is
     * handled as a network error.
     */
    override fun updateDoorCloseResponse(res: String) {
        try {

            if (res.equals("True", ignoreCase = true)) {
                Log.d("response", res)
                checked[door_id] = "closed"

                when(door_id) {
                    1-> EventLogger.addEvent(context!!, Event.DOOR_1_CLOSE_SUCCESS, HashMap<String, Any>())
                    2-> EventLogger.addEvent(context!!, Event.DOOR_2_CLOSE_SUCCESS, HashMap<String, Any>())
                    3-> EventLogger.addEvent(context!!, Event.DOOR_3_CLOSE_SUCCESS, HashMap<String, Any>())
                    4-> EventLogger.addEvent(context!!, Event.DOOR_4_CLOSE_SUCCESS, HashMap<String, Any>())
                }

                speakerbox.play("Door "+door_id+" is closed now")
                activity!!.runOnUiThread(DoorCloseResponseRunnable(this))
            } else {
                // The alert is shown only if it is not already animating, so repeated "not closed"
                // answers keep the running fade-in; the next poll is scheduled on the UI thread.
                activity!!.runOnUiThread(Runnable {
                    if (!isAnimating) {
                        toggleDoorCloseImageText(true)
                    }
                    doorClosePollTimer()
                })
                speakerbox.play(" Please close door "+door_id)

            }
        }catch (e:Exception) {
            e.printStackTrace()
            handleNetworkError()
        }
    }

    /**
     * true shows the "PLEASE CLOSE DOOR n" alert with a fade-in and hides the door layout and
     * toolbar items. false hides the alert, restores the door layout and sets the heading to "Door
     * n is closed". Failures are printed and ignored.
     */
    internal fun toggleDoorCloseImageText(status: Boolean = true) {
        try {
            // One animation instance is loaded per call and shared by the image and the text, so
            // both fade in together.
            doorCloseFadeInAnimation = AnimationUtils.loadAnimation(context, R.animator.fade_in)
            if (status) {
                requireView().findViewById<TextView>(R.id.door_close_alert_txt)?.text =
                        "PLEASE CLOSE DOOR $door_id"
                isAnimating = true
                requireView().findViewById<RelativeLayout>(R.id.single_door_layout)?.visibility = View.GONE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.INVISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

                requireView().findViewById<ImageView>(R.id.door_close_alert_img)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.door_close_alert_txt)?.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.door_close_alert_img)?.startAnimation(doorCloseFadeInAnimation)
                requireView().findViewById<TextView>(R.id.door_close_alert_txt)?.startAnimation(doorCloseFadeInAnimation)
            } else {
                isAnimating = false
                requireView().findViewById<ImageView>(R.id.door_close_alert_img)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.door_close_alert_txt)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.door_close_alert_img)?.clearAnimation()
                requireView().findViewById<TextView>(R.id.door_close_alert_txt)?.clearAnimation()
                requireView().findViewById<RelativeLayout>(R.id.single_door_layout)?.visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door $door_id is closed"
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

            }
        }catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Shows the error screen after a failed open: it requests a refund for the stored phone
     * number, swaps the door layout for the timed-out layout, starts error countdown 2 and stops
     * the page timeout.
     */
    override fun handleOpenDoorError() {


        activity!!.runOnUiThread(Runnable {
            try {
                checkForRefund(sp.getString("user_phone"))
                requireView().findViewById<Button>(R.id.door_tryagain).isEnabled = true
                requireView().findViewById<Button>(R.id.door_tryagain).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.VISIBLE
                errorPageTimer(2)
                // The page timeout is cancelled after the error countdown starts, so it cannot
                // later start countdown 1 and restart the session.
                countDownTimer!!.cancel()
                requireView().findViewById<TextView>(R.id.door_text1).text = "Unable to open door.\nPlease proceed with next door"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Same error screen as a failed open, but it also cancels both close timers, so no further
     * close checks run for the door that failed.
     */
    override fun handleNetworkError() {
        activity!!.runOnUiThread(Runnable {
            try {
                checkForRefund(sp.getString("user_phone"))
                if (close_door_timer_loop != null) {
                    close_door_timer_loop!!.cancel()
                }
                if (close_door_timer != null) {
                    close_door_timer!!.cancel()
                }
                if (countDownTimer != null) {
                    countDownTimer!!.cancel()
                }
                requireView().findViewById<Button>(R.id.door_tryagain).isEnabled = true
                requireView().findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.door_tryagain).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.VISIBLE
                errorPageTimer(2)

                requireView().findViewById<TextView>(R.id.door_text1).text = "Unable to close door.\nPlease proceed with next door"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * This variant only cancels the page timeout and shows the error screen; it sends no refund,
     * leaves the close timers running and does not change door_text1.
     */
    override fun handleNetworkError(message: String?) {
        activity!!.runOnUiThread(Runnable {
            try {
                countDownTimer?.cancel()
                requireView().findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.VISIBLE
                errorPageTimer(2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }



    /**
     * The responses to checkForRefund's paytmDebit and upiRefund calls arrive in these handlers
     * and are not acted on here.
     */
    override fun updateGetSale(response: String) {

    }

    override fun handlePaymentError(message: String?) {

    }

    override fun updatePaymentDebit(res: String?) {
    }

    /**
     * A case-insensitive "True" counts as opened; anything else goes to handleOpenDoorError. Each
     * success announces the door, logs a per-door event for doors 1 to 4, shows the bill info,
     * hides the back button and starts the 8 s close timer.
     */
    override fun updateDoorOpenResponse(res: String) {
        Log.d("open response",res)

        if(res.equals("True",true)) {

            speakerbox.play("Door $door_id is open now")

            activity!!.runOnUiThread(Runnable {

                try {
                    if(doorTransactionCount == 0) {
                        requireView().findViewById<RelativeLayout>(R.id.door_layout).visibility = View.GONE
                        requireView().findViewById<CircularProgressButton>(R.id.open_door).stopAnimation()
                        requireView().findViewById<CircularProgressButton>(R.id.open_door).visibility = View.GONE
                        doorTransactionCount++
                    }

                    when(door_id) {
                        1-> EventLogger.addEvent(context!!, Event.DOOR_1_OPEN_SUCCESS, HashMap<String, Any>())
                        2-> EventLogger.addEvent(context!!, Event.DOOR_2_OPEN_SUCCESS, HashMap<String, Any>())
                        3-> EventLogger.addEvent(context!!, Event.DOOR_3_OPEN_SUCCESS, HashMap<String, Any>())
                        4-> EventLogger.addEvent(context!!, Event.DOOR_4_OPEN_SUCCESS, HashMap<String, Any>())
                    }
                    requireView().findViewById<RelativeLayout>(R.id.bill_info).visibility = View.VISIBLE
                    activity!!.findViewById<Button>(R.id.back_btn).visibility = View.GONE
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                    activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                    activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door $door_id is open"
                    // Starts the 8 s wait, after which the close-poll loop takes over.
                    timerToCloseDoor()
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                    (activity!! as MainActivity).setToolbarSetting()
                    // Shows the current carousel page and then advances the index: the first
                    // opened door shows page 0, the second page 1.
                    requireView().findViewById<ViewPager>(R.id.viewpagerTop).setCurrentItem(carouselDoorCount, true)
                    carouselDoorCount += 1

                    requireView().findViewById<RelativeLayout>(R.id.single_door_layout).visibility = View.VISIBLE
                    Log.d("door is open", res)

                }catch(e:Exception) {
                    e.printStackTrace()
                }
            })
        } else {
            handleOpenDoorError()
        }

    }


    /**
     * A failed close check is treated like a network error: refund, both close timers cancelled,
     * error countdown 2.
     */
    override fun handleCheckDoorError(message: String) {
       handleNetworkError()
    }

    override fun updateCheckDoorResponse(res: String?) {
    }

    /**
     * Runs off the main thread. The request always carries amount 0 with the stored order_id, and
     * the user id is the phone number passed in. Only the "paytm" match ignores case, and it takes
     * the Paytm wallet's "paytm_wallet" too. Any other payment_type sends nothing.
     */
    fun checkForRefund(mobile:String){
        doAsync {
            Log.d("api call", "check for refund function")
            if(sp.getString("payment_type").startsWith("paytm",true)) {
                val data = JSONObject()
                data.put("order_id",sp.getString("order_id"))
                data.put("amount",0)
                data.put("user_id",mobile)
                itemBillingModel.paytmDebit(data)
            } else if(sp.getString("payment_type").equals("upi")) {
                val data = JSONObject()
                data.put("order_id",sp.getString("order_id"))
                data.put("user_id",mobile)
                data.put("amount",0)
                itemBillingModel.upiRefund(data)
            }
        }
    }

    /**
     * Only delegates; the layout comes from setLayoutId and the setup from initVariables.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<CircularProgressButton>(R.id.open_door).dispose()
        // No timer may run on once the page is gone.
        countDownTimer?.cancel(); close_door_timer?.cancel(); close_door_timer_loop?.cancel(); errorPageTimer?.cancel()
    }

    /**
     * No base-class presenter is used; the three models created in initVariables take that role.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
       return null
    }

    /**
     * The base-class progress and dialog hooks are left empty here; the loading state is shown by
     * toggling the loader layout directly in initVariables.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }


}
