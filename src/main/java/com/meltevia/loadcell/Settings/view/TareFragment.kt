/*
 * Lets the user tare one tray by number or all trays at once, and then reports the result. A
 * submit click stores the tray text and the singleTare flag, starts that button's animation and
 * calls TareModel. TareModel reports back through the TarePresenter methods implemented here. Each
 * of those methods posts its work with runOnUiThread, shows a toast and replaces this fragment
 * through MainActivity. initVariables must run before any click, because it is what creates
 * tareModel.
 */
package com.meltevia.loadcell.Settings.view

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.TareModel
import com.meltevia.loadcell.Settings.presenter.TarePresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class TareFragment : BaseFragment(), TarePresenter {
    /**
     * Set by the submit handlers; updateTareResponse reads it to choose between reopening the tare
     * screen and returning to MachineSettings.
     */
    internal var singleTare: Boolean = false
    /**
     * Created in initVariables; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var tareModel: TareModel
    /**
     * Tray text captured at submit time, so the success toast names the tray that was sent, not
     * later edits.
     */
    internal var tray = ""

    override fun setLayoutId(): Int {
        return R.layout.fragment_tare
    }

    /**
     * No separate view presenter is used; the fragment itself is handed to TareModel as its
     * TarePresenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }


    override fun initVariables(view: View) {
        hideNavigation()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Tare Process\nEnter Tray number and tare"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hides the keyboard before leaving, because it can stay open over the next
                // fragment.
                val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(getView()!!.windowToken, 0)
                (activity!! as MainActivity).fragmentReplace(MachineSettings())
            }
        })
        // Passing this makes the fragment the target for every TareModel callback.
        tareModel = TareModel(context!!, this)
        getView()!!.findViewById<CircularProgressButton>(R.id.tare_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only an empty field is rejected; text such as " " or "0" is sent to the model as
                // it is.
                if (!getView()!!.findViewById<EditText>(R.id.tare_tray_num).text.toString().equals("")) {
                    hideNavigation()
                    tray = getView()!!.findViewById<EditText>(R.id.tare_tray_num).text.toString()
                    getView()!!.findViewById<CircularProgressButton>(R.id.tare_submit_button).startAnimation()
                    singleTare = true
                    tareModel.tareSingleTray(tray)
                } else {
                    // The red tint marks the missing input; the text watcher below turns it gray
                    // again on the next edit.
                    getView()!!.findViewById<EditText>(R.id.tare_tray_num).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        })
        getView()!!.findViewById<CircularProgressButton>(R.id.tare_all_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cleared so that a reply through updateTareResponse takes the all-trays branch.
                singleTare = false
                getView()!!.findViewById<CircularProgressButton>(R.id.tare_all_submit_button).startAnimation()
                tareModel.tareAllTray()
            }
        })
        getView()!!.findViewById<EditText>(R.id.tare_tray_num).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

            // Any change to the field, including deleting text, resets the tint to gray.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getView()!!.findViewById<EditText>(R.id.tare_tray_num).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }
        })
    }


    /**
     * Sticky immersive mode: bars swiped into view hide again by themselves; it is also reapplied
     * on each single-tray submit.
     */
    private fun hideNavigation() {
        activity!!.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Left empty; progress is shown only by the button animation.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateTareResponse(res: String?) {
        try {
            // Case-insensitive substring test over the whole reply: "{\"ok\":TRUE}" passes, and a
            // null reply becomes "null" and fails.
            if (res.toString().contains("true", true)) {
                if (singleTare) {
                    // A single-tray success opens a fresh TareFragment, which gives an empty field
                    // and resets singleTare and tray.
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            Toast.makeText(context!!, "Tare succes in tray $tray", Toast.LENGTH_LONG).show()
                            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                            (activity!! as MainActivity).fragmentReplace(TareFragment())
                        }
                    })
                } else {
                    // The all-trays success returns to MachineSettings.
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            getView()!!.findViewById<CircularProgressButton>(R.id.tare_submit_button).stopAnimation()
                            Toast.makeText(context!!, "tare all tray success", Toast.LENGTH_LONG).show()
                            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                            (activity!! as MainActivity).fragmentReplace(MachineSettings())
                        }
                    })
                }
            } else {
                handleTareError("Tare Failed")
            }
        } catch (e: Exception) {
            // Any exception is reported as a network error, including a null activity or context
            // caught by !!.
            e.printStackTrace()
            handleTareError("Network error,try after some time")
        }

    }

    override  fun updateTareAllResponse(res: String?){
        try {
            // Text that is not a JSON object throws JSONException here, which the catch below
            // turns into the network error message.
            val response = JSONObject(res)
            // Searches the re-serialized object, so "true" in any key or value counts as success.
            if (response.toString().contains("true", true)) {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(context!!, "tare all tray success", Toast.LENGTH_LONG).show()
                        (activity!! as MainActivity).fragmentReplace(MachineSettings())
                    }
                })
            } else {
                handleTareError("Tare Failed")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleTareError("Network error,try after some time")
        }
    }

    /**
     * Every failure path ends the same way: hide the keyboard, show a toast and return to
     * MachineSettings. The try only covers errors in the runnable when this method is called on
     * the UI thread, because runOnUiThread then runs the runnable at once; otherwise the runnable
     * runs later.
     */
    override fun handleTareError(s: String) {
        try {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                    Toast.makeText(context!!, s, Toast.LENGTH_LONG).show()
                    (activity!! as MainActivity).fragmentReplace(MachineSettings())
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
