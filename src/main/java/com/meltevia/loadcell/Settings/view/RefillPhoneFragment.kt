/*
 * Android fragment for the refill flow that asks for a 10-digit phone number. initVariables sets
 * up the toolbar and hides the other views. It fills the field from preferences and starts a
 * 30-second inactivity timer; each keystroke restarts the timer, and when it runs out the field is
 * cleared. The submit button and the keyboard's Done action both go through onMobileValid: a
 * 10-digit value is saved and RefillOtp is added, anything else tints the field red. The timer and
 * the keyboard are tied to the view: both are set up on creation or resume and released in
 * onDestroyView.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

class RefillPhoneFragment : BaseFragment() {


    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_phone
    }

    /**
     * Shared by the text watcher, reset and onDestroyView. Because onFinish calls reset, which
     * starts the timer again, it runs in repeating 30-second cycles while the view exists.
     */
    internal var countDownTimer: CountDownTimer? = null
    private var startMillis: Long = 0
    /**
     * Holds the text last read by onMobileValid, or an empty value after reset clears the field.
     */
    internal lateinit var phone: String
    lateinit var imm: InputMethodManager
    lateinit var sp: SharedPreferenceHelper
    private var debugclicks: Int = 0


    override fun initVariables(view: View) {
        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text =
            getString(R.string.refill_otp_fragment_heading)
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        debugclicks = 0
        // The same preference store holds both refill_id and refill_agent_phone.
        sp = SharedPreferenceHelper("Load_cell_data", context)

        requireView().findViewById<RelativeLayout>(R.id.circular_steps).visibility = View.GONE
        // Overwrites any stored refill_id each time this page is set up.
        sp.addString("refill_id", "")
        requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.rl_access_code).visibility = View.GONE

        EventLogger.addEvent(context!!, Event.REFILL_PHONE_PAGE_LOADED, HashMap())

        requireView().findViewById<EditText>(R.id.phoneNo).inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Keep the digits visible despite the password variation
        requireView().findViewById<EditText>(R.id.phoneNo).transformationMethod =
            SingleLineTransformationMethod()
        // Fills in the last accepted number. This runs before the watcher is attached, so it does
        // not reach onTextChanged while countDownTimer is still null.
        requireView().findViewById<EditText>(R.id.phoneNo)
            .setText(sp.getString("refill_agent_phone"))
        requireView().findViewById<EditText>(R.id.phoneNo).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any edit drops a red error tint back to gray.
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<EditText>(R.id.phoneNo)
                    .setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
            }

            // Every change restarts the countdown from the full 30 seconds, so typing with 5
            // seconds left gives the user another 30.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                countDownTimer!!.cancel()
                countDownTimer!!.start()
            }
        })
        requireView().findViewById<EditText>(R.id.phoneNo)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // The keyboard's Done key follows the same path as the submit button.
                    // Returning true marks the action as handled.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onMobileValid()
                        return true
                    }
                    return false
                }

            })

        // Clears the input after 30 seconds without typing
        countDownTimer = object : CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Logs the remaining milliseconds once per second.
                Log.d("time", "time " + millisUntilFinished)
            }

            override fun onFinish() {
                reset()
            }
        }.start()

        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener {
            onMobileValid()
        }
        // Back replaces this page with SetupFragment instead of popping the back stack.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            (activity!! as MainActivity).fragmentReplace(SetupFragment())
        }


    }

    //method to validate phone no
    private fun onMobileValid() {
        requireView().findViewById<EditText>(R.id.phoneNo)
            .setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
        phone = requireView().findViewById<EditText>(R.id.phoneNo).text.toString()
        // The field only takes digits, so this checks for exactly ten. Nine or eleven digits take
        // the else branch and turn the field red.
        if (phone.length == 10) {

            // Saving the number lets the next visit prefill it. RefillOtp is then added on top of
            // this fragment.
            sp.addString("refill_agent_phone", phone)
            hideNavigation()
            (activity!! as MainActivity).fragmentAdd(RefillOtp())

        } else {
            requireView().findViewById<EditText>(R.id.phoneNo)
                .setBackgroundTintList(ColorStateList.valueOf(Color.RED))
        }
    }


    private fun hideNavigation() {
        // Sticky immersive mode hides the status and navigation bars. It is set again before
        // moving to RefillOtp.
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        // imm is lateinit and first assigned here; onDestroyView depends on this having run.
        imm =
            activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
        // Opens the soft keyboard for the field that was just focused.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    private fun reset() {
        // Clearing the text fires onTextChanged, which restarts the timer; the explicit start
        // below starts it once more.
        requireView().findViewById<EditText>(R.id.phoneNo).text.clear()
        phone = ""
        requireView().findViewById<EditText>(R.id.phoneNo)
            .setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
        countDownTimer!!.start()
    }

    override fun onDestroyView() {
        // Cancelling first stops a later onFinish from calling reset, whose requireView calls
        // would throw once the view is gone.
        countDownTimer!!.cancel()
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        super.onDestroyView()
    }

}
