/*
 * Runs the machine update screen. On entry it reads which_upgrade from the Load_cell_data
 * preferences and takes one of three paths: it asks PiUpdateModel for a Pi API update, asks it for
 * a camera Pi update, or runs an upgrade script over SSH on the camera host. Model replies come
 * back through the PiUpdatePresenter callbacks, which show the reply's message and then either arm
 * a three-second status poll or schedule the return to SetupFragment. Each poll is a single
 * delayed post, and only the status callbacks arm the next one, so polling stops once a final or
 * failing reply arrives. A ten-minute timer and onDestroyView both clear the pending poll and the
 * pending screen switch.
 */
package com.meltevia.loadcell.Settings.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.PiUpdateModel
import com.meltevia.loadcell.Settings.presenter.PiUpdatePresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Each presenter callback moves its work to the UI thread through the activity before it touches
 * any view.
 */
class PiUpdateFragment : BaseFragment(), PiUpdatePresenter {
    lateinit var mContext: Context
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    /**
     * Counts the taps after the first one in the current three-second window, so a value of 4
     * means five taps.
     */
    var debugclicks: Int = 0
    /**
     * Holds the time of the tap that opened the current window. It is 0 before any tap, so the
     * first tap always starts a new window.
     */
    var startMillis:Long=0
    /**
     * Holds the pin dialog so onDestroyView can dismiss it. It is assigned only after the tap
     * sequence completes.
     */
    private lateinit var alertCreate: AlertDialog
    override fun setLayoutId(): Int {
        return R.layout.fragment_pi_update
    }

    /**
     * Created in initVariables with this fragment as its presenter. It makes the update and status
     * requests and reports back through the callbacks below.
     */
    lateinit var piUpdateModel: PiUpdateModel

    override fun initVariables(view: View) {
        // Every key this screen reads (PI_update_msg, which_upgrade, camera_ip) lives in this
        // store, as does the pi_deployed flag it writes.
        sp = SharedPreferenceHelper("Load_cell_data", context)
       activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE

        hideNavigation()
      // Closes any keyboard left open by the previous screen.
      imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(getView()!!.windowToken, 0)
        mContext = view.context
        piUpdateModel = PiUpdateModel(mContext,this)
        // Five quick taps on the status text open a pin prompt for the settings screen
        getView()!!.findViewById<TextView>(R.id.pi_loading_data).setOnClickListener {
            // The window is measured from its first tap, not the latest one. Taps at 0, 500, 1000,
            // 1500 and 2000 ms give counts 0 to 4 and open the dialog, while a tap at 3100 ms
            // resets the count to 0 and starts a new window.
            val time=System.currentTimeMillis()
            if (startMillis!=0L && time-startMillis<=3000)
                debugclicks++
            else
            {
                debugclicks=0
                startMillis=time
            }
            // The dialog opens only at a count of exactly 4, so a sixth tap in the same window
            // does not open a second one.
            if(debugclicks==4) {
                var alert = AlertDialog.Builder(activity as MainActivity)
                alert.setTitle("Enter settings pin")
                var input = EditText(activity as MainActivity)
                // The numeric password variation masks the digits as they are typed.
                input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                alert.setView(input)
                alert.setCancelable(false)
                alert.setPositiveButton("Ok", { dialog, whichButton ->
                    var value = input.text
                    // Only an entry equal to the PIN is accepted.
                    if (value.toString() == "1323") {
                        (activity as MainActivity).openSetting()
                    }
                })
                // The empty listener just lets the button close the dialog.
                alert.setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, whichButton ->
                    })
                alertCreate = alert.create()
                alertCreate.show()
            }
        }
        // Gives the whole update 600000 ms (ten minutes). The one-second ticks do nothing, and
        // only onFinish acts: it abandons any poll and moves to the setup screen.
        countDownTimer = object : CountDownTimer(600000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                Log.d("countDownTimer", "timeout in pi update")
                try {
                    // The null-token calls clear everything still queued on each handler. If
                    // polling never started, the lateinit read throws first and the catch skips
                    // the remaining removals, but setSetupScreen still runs.
                    pollingHandler.removeCallbacksAndMessages(pollingRunnable)
                    pollingHandler.removeCallbacksAndMessages(null)
                    screenSetHandler.removeCallbacksAndMessages(screenSetRunnable)
                    screenSetHandler.removeCallbacksAndMessages(null)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                setSetupScreen()
            }
        }.start()
        // A stored PI_update_msg replaces the default maintenance text; an empty value falls back
        // to the string resource.
        if (sp.getString("PI_update_msg").length > 0) {
            getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                sp.getString("PI_update_msg")
        } else {
            getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                resources.getString(R.string.maintence_msg)
        }

        // Both model-driven updates start after 2000 ms and return early. The SSH deploy below
        // therefore runs only when which_upgrade is empty or holds some other value.
        if (sp.getString("which_upgrade").length > 0 && sp.getString("which_upgrade") == "pi_api_update") {
            Handler().postDelayed({
                piUpdateModel.updatePI()
            }, 2000)
            return
        }
        if (sp.getString("which_upgrade").length > 0 && sp.getString("which_upgrade") == "camera_pi_update") {
            Handler().postDelayed({
                piUpdateModel.updateCameraPI()
            }, 2000)
            return
        }

        // Runs the upgrade script on the camera_ip host inside doAsync, off the main thread. A
        // status of 0 counts as success and any other value as failure. Either way the code
        // records pi_deployed, shows the result on the UI thread and schedules the setup screen.
        val user = "pi"
        val password = "SSH_PASSWORD_PLACEHOLDER"
        val command= "cd /neuu/app && sudo ./updateCameraPI.sh --upgrade"
        doAsync {
            val status = sshClient.deployToMachine(sp.getString("camera_ip"),user,password,command)
            if (status == 0) {
                sp.addBoolean("pi_deployed",true)
                activity!!.runOnUiThread(java.lang.Runnable {
                    getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                        "Update is success.\nRestarting machine."
                    setSetupScreen()
                })
            } else {
                sp.addBoolean("pi_deployed",false)
                activity!!.runOnUiThread(java.lang.Runnable {
                    getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                        "Update failed."
                    setSetupScreen()
                })
            }
        }


    }
    override fun onDestroyView() {
        try {
            // The timer and the pending poll and screen switch are cancelled first so none of
            // them can fire after the view is gone.
            countDownTimer?.cancel()
            if (this::pollingHandler.isInitialized) pollingHandler.removeCallbacks(pollingRunnable)
            if (this::screenSetHandler.isInitialized) screenSetHandler.removeCallbacks(screenSetRunnable)
            // alertCreate is assigned only once the pin dialog has been built; otherwise this read
            // throws and the empty catch ends the block. That is why the timer and handler cleanup
            // come before it.
            if(alertCreate.isShowing) {
                alertCreate.dismiss()
            }
        } catch (e: Exception) {
        }
        super.onDestroyView()
    }
    /**
     * Uses sticky immersive mode to hide the status and navigation bars, so a swipe shows them
     * only briefly, and lays the content out as if the bars were absent.
     */
    private fun hideNavigation() {
        val decorView = activity!!.window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        decorView.systemUiVisibility = uiOptions

    }

    private lateinit var screenSetHandler: Handler
    private lateinit var screenSetRunnable: Runnable

    /**
     * Started in initVariables before any path can reach setSetupScreen, which dereferences it
     * with !!.
     */
    internal var countDownTimer: CountDownTimer?=null
    /**
     * Schedules the switch to SetupFragment 3000 ms later so the last message stays readable. Each
     * call replaces screenSetHandler and screenSetRunnable, so onDestroyView can remove only the
     * most recent one.
     */
    fun setSetupScreen() {
        screenSetHandler = Handler()
        screenSetRunnable = Runnable {
            // The try covers the case where polling never started and pollingHandler is still
            // uninitialized.
            try {
                pollingHandler.removeCallbacks(pollingRunnable)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            countDownTimer!!.cancel()
            (activity!! as MainActivity).fragmentReplace(SetupFragment())
        }
        screenSetHandler.postDelayed(screenSetRunnable, 3000)
    }


    /**
     * Recreated on every startPolling call, so only the latest handler and runnable can be
     * cancelled.
     */
    private lateinit var pollingHandler: Handler
    private lateinit var pollingRunnable: Runnable

    /**
     * Handles the reply to updatePI. A status of "True" in any letter case shows the message and
     * starts polling. Any other status, or a body that fails to parse or lacks status, shows a
     * failure text and returns to setup.
     */
    override fun updatePiUpdate(res: String?) {
        activity?.runOnUiThread(java.lang.Runnable {
            try {
                Log.d("updatePiUpdate", res.toString())
                var json = JSONObject(res)
                var success = json.getString("status").equals("True", ignoreCase = true)
                if (success) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            resources.getString(R.string.maintence_msg)
                    }
                    startPolling()
                }else{
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            "Unable to update machine."
                    }
                    setSetupScreen()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                    "Unable to update machine."
                setSetupScreen()
            }

        })
    }

    /**
     * Posts one status request 3000 ms later rather than a repeating task. The status callbacks
     * call this again while the update runs, giving about one request every three seconds plus the
     * response time.
     */
    private fun startPolling() {
        pollingHandler = Handler()
        pollingRunnable = Runnable {
            // which_upgrade is re-read on every poll, and any value other than pi_api_update polls
            // the camera status.
            if (sp.getString("which_upgrade").length > 0 && sp.getString("which_upgrade") == "pi_api_update") {
                piUpdateModel.updateStatusPI()
            }else{
                piUpdateModel.updateCameraPiStatus()
            }
        }
        pollingHandler.postDelayed(pollingRunnable, 3000)
    }

    /**
     * opt returns the raw JSON value, so == 2 and == 0 match only numeric statuses; a status of
     * "2" sent as text falls to the final else and just polls again. A status of 2 keeps the
     * maintenance text and polls again, while 0 shows the completion text, hides the spinner and
     * returns to setup.
     */
    override fun updatePiUpdateStatus(res: String?) {
        activity?.runOnUiThread(java.lang.Runnable {
            try {
                Log.d("updatePiUpdateStatus", res.toString())
                var json = JSONObject(res)
                if (json.opt("status") == 2) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            resources.getString(R.string.maintence_msg)
                    }
                    startPolling()
                } else if (json.opt("status") == 0) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            "Machine updated successfully"
                    }
                    getView()!!.findViewById<ProgressBar>(R.id.pi_loading).visibility = View.INVISIBLE
                    setSetupScreen()
                } else {
                    startPolling()
                }
            } catch (e: java.lang.Exception) {
                // A reply that cannot be parsed is treated like one still in progress, so polling
                // continues, and only the ten-minute timer ends a run of such replies.
                e.printStackTrace()
                startPolling()
            }

        })
    }

    /**
     * Error path for a status request: the error text is ignored and the poll is retried.
     */
    override fun handlePiUpdateStatus(s: String) {
        activity!!.runOnUiThread(java.lang.Runnable {
            startPolling()
        })
    }
    /**
     * Error path for the initial update request: nothing is retried, the failure text is shown and
     * the screen returns to setup.
     */
    override fun handlePiUpdate(s: String) {
        activity!!.runOnUiThread(java.lang.Runnable {
            getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                "Unable to update machine."
            setSetupScreen()
        })
    }

    /**
     * Handles the camera Pi request the same way updatePiUpdate handles updatePI. The polling it
     * starts calls updateCameraPiStatus unless which_upgrade is pi_api_update.
     */
    override fun updateCameraPiUpdate(res: String?) {
        activity?.runOnUiThread(java.lang.Runnable {
            try {
                Log.d("updateCameraPiUpdate", res.toString())
                var json = JSONObject(res)
                var success = json.getString("status").equals("True", ignoreCase = true)
                if (success) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            resources.getString(R.string.maintence_msg)
                    }
                    startPolling()
                }else{
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            "Unable to update machine."
                    }
                    setSetupScreen()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                    "Unable to update machine."
                setSetupScreen()
            }

        })
    }

    /**
     * Uses the same status rules as updatePiUpdateStatus: a numeric 2 keeps polling, a numeric 0
     * finishes and returns to setup, and anything else polls again.
     */
    override fun updateCameraPiUpdateStatus(res: String?) {
        activity?.runOnUiThread(java.lang.Runnable {
            try {
                Log.d("CameraPiUpdateStatus", res.toString())
                var json = JSONObject(res)
                if (json.opt("status") == 2) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            resources.getString(R.string.maintence_msg)
                    }
                    startPolling()
                } else if (json.opt("status") == 0) {
                    if (json.optString("message").length > 0) {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            json.optString("message")
                    } else {
                        getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                            "Machine updated successfully"
                    }
                    getView()!!.findViewById<ProgressBar>(R.id.pi_loading).visibility = View.INVISIBLE
                    setSetupScreen()
                } else {
                    startPolling()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                startPolling()
            }

        })
    }

    /**
     * Error path for a camera status request: the poll is simply retried.
     */
    override fun handleCameraPiUpdateStatus(s: String) {
        activity!!.runOnUiThread(java.lang.Runnable {
            startPolling()
        })
    }

    /**
     * Error path for the initial camera update request: the failure text is shown and the screen
     * returns to setup.
     */
    override fun handleCameraPiUpdate(s: String) {
        activity!!.runOnUiThread(java.lang.Runnable {
            getView()!!.findViewById<TextView>(R.id.pi_loading_data).text =
                "Unable to update machine."
            setSetupScreen()
        })
    }


    /**
     * The progress hooks do nothing here; the screen shows progress only through the pi_loading
     * bar and the status text.
     */
    override fun showProgress(isCancelable: Boolean) {}

    override fun removeProgress() {}

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }


    /**
     * Returns no presenter, since initVariables creates PiUpdateModel directly with this fragment
     * as its callback target.
     */
    override fun setViewPresenter(): BaseViewPresenter ?= null

}
