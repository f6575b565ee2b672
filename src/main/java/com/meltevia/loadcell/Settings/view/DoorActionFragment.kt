/*
 * Settings screen where an operator types a door number, confirms in a dialog, and asks the model
 * to enable or disable that door; the outcome is shown in one status text view. initVariables sets
 * up the shared toolbar, the keyboard and the two button listeners, and creates the
 * DoorActionModel with this fragment as its callback. The buttons parse and range-check the input,
 * store it in door_id, and open a confirmation dialog whose Yes action hands door_id to the model.
 * The model's callbacks post to the UI thread and write to the same status view, quoting door_id.
 * onDestroyView dismisses the last dialog if it is still showing.
 */
package com.meltevia.loadcell.Settings.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Door.model.DoorActionModel
import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

/**
 * Implements DoorActionPresenter so that DoorActionModel can report results and failures back to
 * this fragment.
 */
class DoorActionFragment : BaseFragment(), DoorActionPresenter {

    /**
     * Last number parsed from the input. It is set before the range check, so it can hold a
     * rejected value. The Yes actions send this field, and every status message quotes it.
     */
    internal var door_id: Int = 0
    private lateinit var doorModel: DoorActionModel
    /**
     * Assigned only when a dialog is built, so reading it before the first button press throws;
     * onDestroyView guards against that.
     */
    private lateinit var alertCreate: AlertDialog
    internal var errorTimer: CountDownTimer? = null
    lateinit var imm: InputMethodManager


    override fun setLayoutId(): Int {
        return R.layout.fragment_setting_door_action
    }

    /**
     * No base view presenter is supplied; the fragment itself is the presenter handed to the
     * model.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Repeats the focus and keyboard request so that returning to this screen puts the cursor back
     * in the door number field.
     */
    override fun onResume() {
        super.onResume()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.door_number).windowToken, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Hides the system bars, configures MainActivity's shared toolbar (heading and back button
     * shown, cart and logo hidden) and wires the listeners.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        (activity!! as MainActivity).setToolbarSetting()

        val toolbar = activity!!.findViewById<View>(R.id.toolbar_wrap)
        toolbar.visibility = View.VISIBLE

        val header = activity!!.findViewById<TextView>(R.id.toolbar_heading)
        header.text = "Door Enable/Disable"
        header.visibility = View.VISIBLE

        val cart_icon = activity!!.findViewById<RelativeLayout>(R.id.cart_card)
        cart_icon.visibility = View.GONE

        val logo = activity!!.findViewById<ImageView>(R.id.logo)
        logo.visibility = View.GONE

        val back_btn = activity!!.findViewById<Button>(R.id.back_btn)
        back_btn.visibility = View.VISIBLE


        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.showSoftInputFromInputMethod(requireView().findViewById<EditText>(R.id.door_number).windowToken, InputMethodManager.SHOW_FORCED);

        // The back button belongs to the activity, so this replaces any earlier listener. It hides
        // the keyboard before swapping in MachineSettings so the keyboard does not stay open over
        // the next screen.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
            }
        })

        // The model must exist before any dialog's Yes action runs, because those actions call it
        // directly.
        doorModel = DoorActionModel(view.context, this)

        requireView().findViewById<CircularProgressButton>(R.id.enable).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Cleared first so an earlier result is not left beside a new attempt.
                        requireView().findViewById<TextView>(R.id.door_tv).text = ""

                        try {
                            // Empty input does nothing and shows no message.
                            if (requireView().findViewById<EditText>(R.id.door_number).text.toString().length != 0) {
                                // parseInt throws for non-digit text or values outside Int range;
                                // the catch below turns that into the invalid-number message.
                                door_id = Integer.parseInt(requireView().findViewById<EditText>(R.id.door_number).text.toString())

                                // Only doors 1 to 4 are accepted. For example, "4" opens the
                                // dialog, while "0" or "5" shows the invalid message.
                                if (door_id > 0 && door_id <= 4) {
                                    enableDoor(door_id)
                                } else {
                                    requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                        }
                    }
                })
            }
        })

        // Same parse and range rules as the Enable button; only the dialog that opens differs.
        requireView().findViewById<CircularProgressButton>(R.id.disable).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        requireView().findViewById<TextView>(R.id.door_tv).text = ""

                        try {
                            if (requireView().findViewById<EditText>(R.id.door_number).text.toString().length != 0) {
                                door_id = Integer.parseInt(requireView().findViewById<EditText>(R.id.door_number).text.toString())

                                if (door_id > 0 && door_id <= 4) {
                                    disableDoor(door_id)
                                } else {
                                    requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."

                        }
                    }

                })
            }
        })
    }


    /**
     * Builds the confirmation dialog. The title shows the parameter and the Yes action sends the
     * door_id field; the click handler sets both to the same number.
     */
    fun enableDoor(door: Int) {

            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Are you sure you want to Enable door " + door)
                    // Back and outside touches cannot close the dialog, so the operator must pick
                    // Yes or No.
                    alert.setCancelable(false)

                    alert.setPositiveButton("Yes",
                        DialogInterface.OnClickListener { dialog, which ->
                            doorModel.sendDoorEnable(door_id)
                        })

                    // The empty handler is enough, because AlertDialog closes itself when a button
                    // is pressed.
                    alert.setNegativeButton("No",
                        DialogInterface.OnClickListener { dialog, which ->

                        })

                     // Kept in the field so onDestroyView can dismiss it.
                     alertCreate = alert.create()

                    alertCreate.show()
                }
            })
    }


    /**
     * Mirror of enableDoor, except that Yes calls sendDoorDisable.
     */
    fun disableDoor(door: Int) {

            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Are you sure you want to Disable door " + door)
                    alert.setCancelable(false)

                    alert.setPositiveButton("Yes",
                        DialogInterface.OnClickListener { dialog, which ->
                            doorModel.sendDoorDisable(door_id)
                        })

                    alert.setNegativeButton("No",
                        DialogInterface.OnClickListener { dialog, which ->
                        })

                    alertCreate = alert.create()
                    alertCreate.show()
                }
            })
    }


    /**
     * Parses the response as JSON. If "success" is true, it confirms the door. Otherwise it shows
     * the response's "message" string. Invalid JSON or a missing key falls into the catch and
     * shows the generic error. Because of activity?. and view?., a reply that arrives after the
     * fragment is detached or its view is gone changes nothing.
     */
    override fun updateDoorEnable(response: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {

                try {

                    val res = JSONObject(response)
                    Log.d("DoorActionFragment", "response : " + res.toString())
                    if (res.getBoolean("success")) {
                        view?.findViewById<TextView>(R.id.door_tv)?.text = "Door " + door_id + " is Enabled"
                    } else {
                        view?.findViewById<TextView>(R.id.door_tv)?.text = res.getString("message")
                    }


                } catch (e: Exception) {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door " + door_id

                }
            }
        })
    }

    /**
     * Same shape as updateDoorEnable, for the disable request.
     */
    override fun updateDoorDisable(response: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {

                try {

                    val res = JSONObject(response)
                    Log.d("DoorActionFragment", "response : " + res.toString())
                    if (res.getBoolean("success")) {
                        view?.findViewById<TextView>(R.id.door_tv)?.text = "Door " + door_id + " is disabled"
                    } else {
                        view?.findViewById<TextView>(R.id.door_tv)?.text = res.getString("message")
                    }

                } catch (e: Exception) {
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door " + door_id
                }

            }
        })
    }

    /**
     * Called when the model reports a failure without a usable response. It shows the same text as
     * the enable parse-failure branch.
     */
    override fun handleDoorEnableError() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door " + door_id

            }
        })
    }

    override fun handleDoorDisableError() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door " + door_id

            }
        })
    }

    /**
     * Network failures get one message that does not name a door.
     */
    override fun handleNetworkError() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error connecting to network"
            }
        })
    }

    /**
     * These presenter hooks have no effect here; all feedback goes through the status text.
     */
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Sticky immersive mode: a swipe shows the bars briefly and they hide again. The LAYOUT flags
     * lay the content out as if the bars were absent, so it does not shift when they appear.
     */
    private fun hideNavigation() {
        val decorView: View = activity!!.window.decorView
        val uiOptions: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * The try absorbs the exception thrown when alertCreate was never assigned. Dismissing here
     * stops a showing dialog from outliving the fragment's view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        try {
            if (alertCreate.isShowing())
                alertCreate.dismiss()
        } catch (ignored: Exception) {
        }
    }


}
