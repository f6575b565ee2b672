/*
 * Lets the operator pick an active door from a two-column grid, open it for refilling and confirm
 * it is closed again, announcing each step by toast, speech and a status line. initVariables
 * builds the door list from the stored door count and active-door string, wires the back and Next
 * buttons, and creates the open and close models with this fragment as their callback. Results
 * come back through the presenter methods. A close reply that is not "True" triggers a fresh door
 * check, a check reporting the door closed sends a close request, and a confirmed close resets the
 * selection and rebuilds the grid. The error callbacks and a failed open reply all end in
 * handleOpenDoorError, which shows a timed error screen and then returns to setup.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Door.model.DoorCloseModel
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import es.dmoral.toasty.Toasty

import org.json.JSONObject

class SettingsDoorFragment : BaseFragment(), DoorOpenPresenter, DoorClosePresenter {

    private lateinit var doorAdapter: CommonRecyclerAdapter<String>
    /**
     * Labels such as "Door 3" for the active doors, filled once in initVariables and re-added to
     * each new adapter built by setupAdapter.
     */
    var doorTextList = ArrayList<String>()
    internal lateinit var doorOpenModel: DoorOpenModel
    private lateinit var doorCloseModel: DoorCloseModel
    lateinit var speakerbox: Speakerbox
    internal var errorTimer: CountDownTimer? = null
    /**
     * Door number used in every spoken and shown message; set back to 0 once a close is confirmed.
     */
    internal var door_id: Int = 0
    lateinit var sp: SharedPreferenceHelper
    private var door_size = 0
    private var activeDoors = ""
    /**
     * Set by selectedDoor before opening and cleared in setDefaultButtonView after a confirmed
     * close.
     */
    internal var isDoorSelected = false
    private var doorTimer: CountDownTimer? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * Runs its work on the UI thread because the models may call it from elsewhere.
     */
    override fun handleOpenDoorError() {
        requireActivity().runOnUiThread {
            hideNavigation()
            (requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager).hideSoftInputFromWindow(
                requireView().windowToken, 0
            )
            (requireActivity() as MainActivity).showError()
            // The toolbar is hidden while the error screen covers the page.
            requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            // Shows the error screen for 5 seconds, then returns to setup
            errorTimer?.cancel()
            // Any running error timer is cancelled first, so repeated errors leave only one timer
            // that will replace the fragment.
            errorTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds left, zero-padded; for example 3400 ms gives 3, shown as
                    // "00:03 sec left".
                    val strSec: String = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:$strSec sec left"
                }

                override fun onFinish() {
                    (requireActivity() as MainActivity).fragmentReplace(SetupFragment())
                    (requireActivity() as MainActivity).hideError()
                }
            }.start()
            activity?.findViewById<TextView>(R.id.error_text1)?.text =
                "We are facing technical issues \nPlease try again later"
            activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            // With the retry button gone, the timer is the only way off the error screen.
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.error_img)?.background =
                resources.getDrawable(R.drawable.empty_verification_failed, null)
        }
    }

    /**
     * The message argument is ignored; every check error gets the same generic error screen.
     */
    override fun handleCheckDoorError(s: String) {
        handleOpenDoorError()
    }

    override fun updateDoorOpenResponse(response: String) {
        try {
            // Matching ignores case, so "true" and "TRUE" both count as a successful open;
            // anything else shows an error toast and the error screen.
            if (response.equals("True", ignoreCase = true)) {
                requireActivity().runOnUiThread {
                    callToastyMessage()
                }
            } else {
                requireActivity().runOnUiThread {
                    Toasty.error(requireContext(), "Error Door Open", Toasty.LENGTH_SHORT).show()
                    handleOpenDoorError()
                }
            }
        } catch (e: Exception) {
            // Exceptions here, such as requireActivity failing after the fragment detaches, are
            // only logged.
            e.printStackTrace()
        }
    }

    override fun handleNetworkError() {
        handleOpenDoorError()
    }


    override fun updateDoorCloseResponse(res: String) {
        if (res.equals("True", ignoreCase = true)) {
            activity?.runOnUiThread {
                speakerbox.play("Door $door_id is closed now")
                requireView().findViewById<TextView>(R.id.opendoortv).text = "Door $door_id is closed now"
            }
            // The reset is posted to the UI thread inside setDefaultButtonView itself.
            setDefaultButtonView()
        } else {
            // Any other reply re-checks the door, whose answer comes back through
            // updateCheckDoorResponse. Check and close therefore repeat until a close is confirmed
            // or the check reports the door still open.
            doorOpenModel.checkDoorOpen()
        }
    }

    override fun updateCheckDoorResponse(res: String?) {
        try {
            // A null or malformed reply, or a missing "door_close" key, throws here and falls to
            // the catch, which shows the error screen.
            val jsonResponse = JSONObject(res)
            if (jsonResponse.getBoolean("door_close")) {
                doorCloseModel.sendDoorCloseRequest(door_id)
            } else {
                requireActivity().runOnUiThread {
                    // The door is still open, so the operator is told, both spoken and shown, to
                    // close it.
                    callToastyMessageforClose()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleCheckDoorError("We are facing some technical issues Please try again later.")
        }
    }

    override fun setLayoutId(): Int {
        // Speakerbox is built from the application rather than the activity.
        speakerbox = Speakerbox(requireActivity().application)
        return R.layout.fragment_settings_door
    }

    override fun initVariables(view: View) {
        hideNavigation()
        requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = "Started Refill Process"
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        requireActivity().findViewById<ImageView>(R.id.logo).visibility = View.GONE
        (requireActivity() as MainActivity).showBackBtn()
        // Back hides the soft keyboard, then swaps in MachineSettings.
        requireActivity().findViewById<Button>(R.id.back_btn).setOnClickListener{
            (requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager).hideSoftInputFromWindow(
                requireView().windowToken, 0
            )
            (requireActivity() as MainActivity).fragmentReplace(MachineSettings())
        }
        sp = SharedPreferenceHelper("Load_cell_data", context)
        if (sp.getString("doorSize").isNotEmpty()) {
            // An empty "doorSize" leaves door_size at 0, so no doors are listed and no adapter is
            // set.
            door_size = sp.getString("doorSize").toInt()
        }
        activeDoors = sp.getString("activeDoors")
        for (i in 1..door_size) {
            // activeDoors holds the door numbers each followed by a comma, e.g. "1,2,10,".
            if (activeDoors.split(",").contains(i.toString())) {
                doorTextList.add("Door $i")
            }
        }
        doorOpenModel = DoorOpenModel(requireContext(), this)
        doorCloseModel = DoorCloseModel(requireContext(), this)
        requireView().findViewById<CircularProgressButton>(R.id.next).setOnClickListener(
            NextButtonClickListener(
                this
            )
        )
        // Without a door count or active doors the recycler keeps no adapter.
        if (door_size != 0 && activeDoors.isNotEmpty()) {
            setupAdapter()
        }
    }

    internal fun setupAdapter() {
        requireView().findViewById<RecyclerView>(R.id.doorlist_recycler).layoutManager = GridLayoutManager(context, 2)
        // A fresh adapter is made on every call. After a confirmed close the grid is rebuilt from
        // the same doorTextList, not from the old adapter.
        doorAdapter = CommonRecyclerAdapter(context, ArrayList())
        doorAdapter.setLayoutTextViews(R.layout.item_door_card, R.id.door_no)
        doorAdapter.setPopulationListener(
            DoorPopulationListener(
                this
            )
        )
        requireView().findViewById<RecyclerView>(R.id.doorlist_recycler)!!.adapter = doorAdapter
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
    }

    internal fun selectedDoor() {
        isDoorSelected = true
        // OpenDoorRunnable gets this fragment and is posted to the UI thread.
        openDoor()
    }

    private fun openDoor() {
        requireActivity().runOnUiThread(
            OpenDoorRunnable(
                this
            )
        )
    }

    internal fun hideNavigation() {
        // Full-screen immersive-sticky flags hide the status and navigation bars. They are applied
        // when the view is set up and again when the error screen appears.
        requireActivity().window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * No base presenter is supplied; the door models are constructed with this fragment as their
     * callback instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    private fun callToastyMessage() {
        Toasty.success(requireContext(), "Door $door_id is open now", Toasty.LENGTH_SHORT).show()
        speakerbox.play("Door $door_id is open now")
        // This line tells the operator to close the door and press Next.
        requireView().findViewById<TextView>(R.id.opendoortv).text = "Door $door_id is open now\nClose it after refill and press Next"
    }

    private fun callToastyMessageforClose() {
        Toasty.error(requireContext(), "Please close door $door_id", Toasty.LENGTH_SHORT).show()
        speakerbox.play("Please close door $door_id")
    }

    private fun setDefaultButtonView() {
        requireActivity().runOnUiThread {
            requireView().findViewById<CircularProgressButton>(R.id.next).isEnabled = true
            // The Next button is enabled again with its green border, ready for the next door.
            requireView().findViewById<CircularProgressButton>(R.id.next).background =
                resources.getDrawable(R.drawable.button_border_green, null)
            door_id = 0
            isDoorSelected = false
            requireView().findViewById<TextView>(R.id.opendoortv).text = "Select next door"
            // Rebuilding the adapter redraws the door grid for a new selection.
            setupAdapter()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops a pending onFinish from calling requireActivity and replacing fragments
        // after this view is gone.
        errorTimer?.cancel()
    }
}
