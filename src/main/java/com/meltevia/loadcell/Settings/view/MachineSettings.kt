/*
 * A settings menu for a load-cell machine. It shows the stored PI address and IMEI, sends each
 * button to another screen, and goes back to the setup screen after 30 seconds idle. It also
 * receives results from RefillModel (SKU update, status capture) and from AppCheckModel (app
 * upgrade check). Start refill chains these calls: the upgrade check runs first, then, unless a
 * newer version is offered, a status capture whose "True" result opens the door screen. Each
 * navigation button cancels the shared countdown timer first, so its onFinish cannot replace the
 * fragment again later.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject
import java.util.HashMap

@Suppress("SameParameterValue")
class MachineSettings : BaseFragment(), RefillPresenter, AppCheckPresenter {

    /**
     * Assigned only at the end of initVariables; the click handlers dereference it with !!, so
     * they rely on it being set by the time a click is handled.
     */
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Assigned only when the network-error dialog is built, so onDestroyView can dismiss it;
     * reading it before that throws, and that catch absorbs the throw.
     */
    private lateinit var alertCreate :AlertDialog
    private lateinit var refillModel: RefillModel
    private lateinit var appCheckModel: AppCheckModel
    lateinit var sp: SharedPreferenceHelper
    override fun setLayoutId(): Int {
        return R.layout.fragment_settings
    }
    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        refillModel = RefillModel(view.context,this )
        appCheckModel = AppCheckModel(view.context,this )

        // The activity's shared toolbar is reconfigured for this screen: back button and
        // "Settings" heading shown, cart card and logo hidden.
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility=View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text="Settings"
        EventLogger.addEvent(context!!, Event.MACHINE_SETTING_PAGE_LOADED, HashMap())
        // Leaving by the back button clears the stored refill agent phone, as the idle timeout
        // does.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            countDownTimer!!.cancel()
            sp.addString("refill_agent_phone","")
            (activity as MainActivity).fragmentReplace(SetupFragment())
        }
        hideNavigation()

        // The label is filled only when a PI_URL is stored; it shows the stored IP and IMEI on two
        // lines.
        if (!sp.getString("PI_URL").equals("")) {
            val textData= "PI-IP :"+ sp.getString("pi_ip_address")+"\n"+"IMEI: "+ sp.getString("imei")
            requireView().findViewById<TextView>(R.id.ip_text).text=textData
        }

        // First step of the refill chain; the answer arrives in updateAppUpgrade, or in
        // handleAppUpgrade on error.
        requireView().findViewById<CircularProgressButton>(R.id.start_refill).setOnClickListener {
            countDownTimer!!.cancel()
            appCheckModel.getAppUpgradeStatus (sp.getString("imei"))
        }
        requireView().findViewById<Button>(R.id.change_imei).setOnClickListener {
            countDownTimer!!.cancel()
            // The flag is stored before the IMEI screen opens, so that screen can read it.
            sp.addBoolean("start_imei_timer", true)
            (activity as MainActivity).fragmentReplace(ConfigureImeiFragment())
        }
        requireView().findViewById<Button>(R.id.tare_settings).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).fragmentReplace(TareFragment())
        }
        requireView().findViewById<Button>(R.id.door_action).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).fragmentReplace(DoorActionFragment())
        }
        requireView().findViewById<Button>(R.id.system_settings).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).openSetting()
        }
        requireView().findViewById<Button>(R.id.get_weight_settings).setOnClickListener{
        countDownTimer!!.cancel()
        (activity as MainActivity).fragmentReplace(SettingsGetWeight())
        }
        requireView().findViewById<CircularProgressButton>(R.id.update_sku_settings).setOnClickListener {
            countDownTimer!!.cancel()
            // The spinner keeps running until updateSkuResponse or handleUpdateSkuError reloads
            // this fragment, which brings in a fresh button.
            requireView().findViewById<CircularProgressButton>(R.id.update_sku_settings).startAnimation()
            refillModel.updateSku()
        }
        requireView().findViewById<Button>(R.id.app_info).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).fragmentReplace(AppCheckFragment())
        }
        requireView().findViewById<Button>(R.id.calibrate_settings).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).fragmentReplace(CalibrateFragment())
        }
        requireView().findViewById<Button>(R.id.refill_settings).setOnClickListener {
            countDownTimer!!.cancel()
            (activity as MainActivity).fragmentReplace(RefillFragment())
        }
        // Return to the setup screen after 30 seconds without interaction
        countDownTimer = object : CountDownTimer(30000, 1000) {

            // Empty because only the end of the 30-second countdown matters; the 1000 ms tick
            // interval has no effect.
            override fun onTick(millisUntilFinished: Long) {

            }

            // After 30000 ms with no button pressed, the agent phone is cleared and setup is
            // shown. Any error shown by the activity is hidden too.
            override fun onFinish() {
                sp.addString("refill_agent_phone","")
                (activity as MainActivity).fragmentReplace(SetupFragment())
                (activity as MainActivity).hideError()
            }
        }.start()
    }
    private fun hideNavigation(){
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only for
        // a moment, then they hide again.
        activity!!.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

    }
    /**
     * Returns null: this screen reports through the RefillPresenter and AppCheckPresenter
     * callbacks, not a view presenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
    override fun updateRefillResponse(res: String?) {
    }

    override fun handleRefillError(s: String) {
    }

    /**
     * Success is found by substring, so any reply containing "updated" counts. The UI work runs on
     * the UI thread, and the screen reloads as a new MachineSettings, which restarts the idle
     * timer.
     */
    override fun updateSkuResponse(res: String) {
        try {
            if (res.contains("updated")){
                activity!!.runOnUiThread {
                    Toast.makeText(context, "Sku update successfully", Toast.LENGTH_LONG).show()
                    (activity as MainActivity).fragmentReplace(MachineSettings())
                }
            }
        }
        catch (e:Exception){e.printStackTrace()}
    }

    /**
     * The error text is shown as is, then the screen reloads so the SKU button stops animating.
     */
    override fun handleUpdateSkuError(s: String) {
        activity!!.runOnUiThread {
            Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            (activity as MainActivity).fragmentReplace(MachineSettings())
        }
    }
    /**
     * Only the exact string "True" opens the door screen; any other value, such as "true" or "",
     * shows the network dialog.
     */
    override fun updatePingCapture(res: String) {
        if (res == "True") {
            (activity as MainActivity).fragmentReplace(SettingsDoorFragment())
        } else {
            handlePingCaptureError("Cannot reach server. No internet found")
        }

    }

    /**
     * The dialog ignores s and always shows the same fixed message. The OK button only closes it,
     * and setCancelable(false) means it cannot be dismissed any other way.
     */
    override fun handlePingCaptureError(s: String) {
        activity!!.runOnUiThread {
            Log.d("MainActivity", "Opening Settings")

            val alert = android.app.AlertDialog.Builder(context)
            alert.setTitle("Network Issue")
            val msgTxt = TextView(context)
            msgTxt.text = "No internet connection."
            msgTxt.textSize = 20f
            msgTxt.setTextColor(resources.getColor(R.color.black))
            msgTxt.setPadding(20, 20, 0, 0)
            alert.setView(msgTxt)

            alert.setCancelable(false)
            alert.setPositiveButton("Ok") { _, _ ->

            }
            alertCreate = alert.create()
            alertCreate.show()

        }
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateCheckDoorResponse(res: String?) {

    }

    override fun handleCheckDoorError(s: String) {

    }

    /**
     * Example: success "true", data update_version "12", installed version 11. Then 11 < 12, so
     * the update dialog appears and OK opens AppCheckFragment. If the installed version is 12 or
     * higher, the status capture runs instead. A false success, a missing key, or any parse
     * failure also goes to getStatusCapture, so the refill continues whatever the check returns.
     */
    override fun updateAppUpgrade(res: String?) {
        try {
            val json = JSONObject(res)
            // getString turns a JSON boolean into text, and Kotlin's toBoolean accepts "true" in
            // any letter case.
            if (json.getString("success").toBoolean()) {
                val data = json.getJSONObject("data")
                if (data.has("update_version") && data.has("upgrade_link")){
                    val ver = AppUtility.getApplicationVersion(context!!)
                    if (ver<Integer.parseInt(data.getString("update_version"))){
                        activity!!.runOnUiThread {
                            val alert = android.app.AlertDialog.Builder(context)
                            alert.setTitle("App update available")
                            val msgTxt = TextView(context)
                            msgTxt.text = "Please click 'OK' and select App update"
                            msgTxt.textSize = 20f
                            msgTxt.setTextColor(resources.getColor(R.color.black,null))
                            msgTxt.setPadding(20, 20, 0, 0)
                            alert.setView(msgTxt)

                            alert.setCancelable(false)
                            alert.setPositiveButton("Ok") { _, _ ->
                                (activity as MainActivity).fragmentReplace(AppCheckFragment())
                            }
                            alert.show()
                        }
                    }
                    else {
                        refillModel.getStatusCapture()
                    }

                }
                else {
                    refillModel.getStatusCapture()
                }
            }
            else {
                refillModel.getStatusCapture()
            }
        }
        catch (e:Exception){
            e.printStackTrace()
            refillModel.getStatusCapture()
        }

    }

    override fun updateSetAppVersion(res: String?) {
    }

    override fun handleSetAppVersion(s: String) {
    }

    /**
     * A failed upgrade check does not stop the refill; the chain goes straight on to the status
     * capture.
     */
    override fun handleAppUpgrade(s: String) {
        refillModel.getStatusCapture()
    }

    override fun updateGetImageUrlListResponse(res: String?) {

    }

    override fun handleGetImageUrlListError() {

    }
    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        try {
            countDownTimer!!.cancel()
            if (alertCreate.isShowing){
                alertCreate.dismiss()
            }
        }catch (e:Exception){}
        super.onDestroyView()
    }
}
