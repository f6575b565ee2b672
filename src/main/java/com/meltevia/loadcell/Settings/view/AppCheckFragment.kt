/*
 * Provides a settings screen for showing the app version, updating the app itself, updating the
 * connected machine over SSH and syncing product images. initVariables sets up the toolbar and
 * wires the buttons. App-update and image-sync presses go to AppCheckModel, which reports back
 * through the AppCheckPresenter callbacks here; those callbacks switch to the UI thread before
 * writing the status text. An available upgrade starts DownloadNewVersion, which saves the APK and
 * launches the installer, while the machine button starts UpdateCode, which returns to
 * SetupFragment afterwards. The two task fields and the handler are shared with onDestroyView,
 * which stops them when the view goes.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Pojos.ImageUrl
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * initVariables must run before any button or presenter callback, since sp, mContext and appModel
 * are lateinit and are set there; reading them earlier throws
 * UninitializedPropertyAccessException.
 */
class AppCheckFragment: BaseFragment(), AppCheckPresenter {

    /**
     * Preferences store named "Load_cell_data"; it supplies the IMEI and the Pi address, and
     * receives the forceClosed flag before an install.
     */
    lateinit var sp:SharedPreferenceHelper
    /**
     * Rebuilt from scratch on each image-list response and read only inside that same callback.
     */
    lateinit var imageList:ArrayList<ImageUrl>
    lateinit var mContext:Context
    /**
     * Performs the requests and answers through this fragment's AppCheckPresenter methods.
     */
    lateinit var appModel: AppCheckModel
    // The update tasks and the delayed return to set-up are stopped when this view goes.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroyView can cancel it; each button press replaces the reference, so only the
     * latest task is cancelled.
     */
    private var updateTask: AsyncTask<String, Int, Boolean>? = null
    private var downloadTask: AsyncTask<String, Int, String>? = null

    override fun setLayoutId(): Int = R.layout.fragment_app_info


    /**
     * Shows MainActivity's toolbar with a back button that replaces this screen with
     * MachineSettings, hides the system bars, resets the loader to hidden and wires the four
     * buttons.
     */
    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context);
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "App Settings"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).fragmentReplace(MachineSettings())
        }

        hideNavigation()
        requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE

        mContext = view.context
        appModel = AppCheckModel(mContext,this)
        requireView().findViewById<TextView>(R.id.app_text).text = ""
        requireView().findViewById<Button>(R.id.app_info_data).setOnClickListener {
            val version = AppUtility.getApplicationVersion(context!!)
            var modeUrl = "https://pre-prod-api.shop.example".substring(8,15)
            var appInfo = "App version : " + version + "\n URL : " + modeUrl + "\n Mode: preprod"
            requireView().findViewById<TextView>(R.id.app_text).text = appInfo
            Timber.d("App version : " + version)
        }

        requireView().findViewById<Button>(R.id.app_update).setOnClickListener {
            requireView().findViewById<TextView>(R.id.app_text).text = "Checking for upgrade"
            Timber.d("checking for upgrade")
            val imei =sp.getString("imei")
            // An empty stored IMEI skips the request, so the model is only ever called with a
            // non-empty value.
            if(imei.length > 0){
                appModel.getAppUpgradeStatus(imei)
            }else{
                requireView().findViewById<TextView>(R.id.app_text).text = "Cannot find IMEI. Please restart vendbox app."
            }
        }

        requireView().findViewById<Button>(R.id.machine_update).setOnClickListener {
            val ip = sp.getString("pi_ip_address")
            val username = "pi";
            val password = "<PI_PASSWORD>"
            // Host, user and password arrive in UpdateCode as params[0], [1] and [2].
            updateTask = UpdateCode().execute(ip,username,password)
        }

        requireView().findViewById<Button>(R.id.image_sync).setOnClickListener {
            requireView().findViewById<TextView>(R.id.app_text).text = "Syncing Image..\nPlease wait"
            // The result arrives later in updateGetImageUrlListResponse or
            // handleGetImageUrlListError.
            appModel.getImageUrlList()
        }
    }

    /**
     * The sticky immersive flags hide the status and navigation bars; the layout flags keep
     * content laid out as if the bars were absent, so it does not shift when a swipe brings them
     * back briefly.
     */
    private fun hideNavigation() {
        val decorView = this.activity!!.window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * No base presenter is used; this screen talks to AppCheckModel directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * cancel(false) does not interrupt a running doInBackground, but AsyncTask then skips
     * onPostExecute, so no view is touched after this one is gone; clearing the handler drops any
     * pending 5-second move to SetupFragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        updateTask?.cancel(false)
        downloadTask?.cancel(false)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * success is read as a string through toBoolean, so only "true" in any letter case counts.
     * Example: installed version 12 with update_version "13" starts the download; "12" shows No
     * upgrade available. A non-numeric version, malformed JSON or a missing apk_name ends in the
     * catch. If update_version or upgrade_link is absent, nothing is written and the text stays at
     * Checking for upgrade.
     */
    override fun updateAppUpgrade(res: String?) {
        try{
            val response = JSONObject(res)
            var success = response.getString("success")
            if(success.toBoolean()){
                val data = response.getJSONObject("data")
                if(data.has("update_version") && data.has("upgrade_link")){
                    val version = AppUtility.getApplicationVersion(mContext)
                    if(version < data.getString("update_version").toInt()){
                            // AsyncTask.execute must be called on the main thread, so the download
                            // starts inside runOnUiThread.
                            activity!!.runOnUiThread{
                                val fh = FileHandler()
                                fh.appendLogs("APP_UPDATE","Downloading app ver:"+data.getString("update_version"))
                                downloadTask = DownloadNewVersion().execute(data.getString("upgrade_link"), data.getString("apk_name"))
                            }
                    }else{
                        activity!!.runOnUiThread{
                            requireView().findViewById<TextView>(R.id.app_text).text = "No upgrade available"
                        }
                    }
                }
            }else{
                activity!!.runOnUiThread{
                    requireView().findViewById<TextView>(R.id.app_text).text = response.getString("message")
                }
            }
        }catch(e:Exception){
            e.printStackTrace()
            activity!!.runOnUiThread{
                requireView().findViewById<TextView>(R.id.app_text).text =  "Error fetching upgrade details"
            }
        }
    }

    /**
     * Required by AppCheckPresenter but left empty, like the five overrides below, so such calls
     * from the model have no effect here.
     */
    override fun updateSetAppVersion(res: String?) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun handleSetAppVersion(s: String) {

    }

    override fun handleAppUpgrade(s: String) {

    }

    /**
     * The whole handler runs on the UI thread because it writes to the view. success is compared
     * only with the strings "true" and "false"; any other value leaves the text unchanged.
     * optString turns a missing sku_id or image into an empty string rather than an error.
     */
    override fun updateGetImageUrlListResponse(res: String?) {
        activity!!.runOnUiThread{
            try {
                val response = JSONObject(res)
                Timber.d("updateGetImageUrlListResponse: " + response)
                val success = response.get("success")
                if(success == "true"){

                    val products:JSONArray = response.getJSONArray("data")
                    imageList = ArrayList()
                    for (i in 0 until products.length()) {
                        val jObj: JSONObject = products.getJSONObject(i)
                        var tempImage: ImageUrl = ImageUrl()
                        tempImage.skuId = jObj.optString("sku_id")
                        tempImage.imageUrl = jObj.optString("image");
                        imageList.add(i,tempImage)
                    }
                    // An empty data array counts as a failure, as does a false result from
                    // AppUtility.addProducts.
                    if(imageList.size != 0){
                        if(AppUtility.addProducts(context!!,imageList)){
                            requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync Success."
                        }else{
                            requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync fail.\n Try Again Later"
                        }
                    }else{
                        requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync fail.\n Try Again Later"
                    }
                }else if(success == "false"){
                    requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync fail.\n Try Again Later"
                }
            }catch (e:Exception){
                e.printStackTrace()
                requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync fail.\n Try Again Later"
            }
        }
    }

    override fun handleGetImageUrlListError() {
        activity!!.runOnUiThread{
            requireView().findViewById<TextView>(R.id.app_text).text = "Image Sync fail.\n Try Again Later"
        }

    }

    /** Downloads the latest version of the app and starts its installation. **/
    inner class DownloadNewVersion : AsyncTask<String, Int, String>() {
        /**
         * Swaps the main layout for the loader with a download message before the background work
         * starts.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            activity!!.runOnUiThread{
                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.app_loading_data).text = "Downloading app \nThis might take 4-5 minutes"
            }
        }

        /**
         * An empty result restores the main layout with a failure message; otherwise forceClosed
         * is stored before the install intent is sent. The APK is passed as a content URI from the
         * FileProvider whose authority is packageName + ".provider", with read permission granted
         * to the installer; a file outside that provider's configured paths makes getUriForFile
         * throw, which lands in the catch.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            activity!!.runOnUiThread{

                try {
                    // result is never null here, since doInBackground returns a String on every
                    // path.
                    if (result!!.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.app_text).text = "App installation failed."
                    } else {
                        sp.addBoolean("forceClosed",true)
                        try {
                            // release the app lock before installing
                            MyApplication.getInstance().stopLock(activity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val file = File(result)
                        val install = Intent()
                        install.action = Intent.ACTION_VIEW
                        val apkURI = FileProvider.getUriForFile(context!!,  context!!.applicationContext.packageName + ".provider", file)
                        install.setDataAndType(apkURI, "application/vnd.android.package-archive")
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        Log.d("Lofting", "About to install new .apk")
                        (activity!! as MainActivity).startActivity(install)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.app_text).text = "App installation failed."
                }
            }
        }

        override fun doInBackground(vararg params: String): String {
            val fileUrl = params[0]
            val fileName = params[1]

            try {


                // Saves into the Download folder of external storage, creating it if needed.
                val PATH = Environment.getExternalStorageDirectory().toString() + "/Download/"
                val file = File(PATH)
                file.mkdirs()

                val outputFile = File(file, fileName)
                // Rejects a file name such as "../x.apk" that resolves outside that folder,
                // returning the empty failure result.
                if (!outputFile.canonicalPath.startsWith(file.canonicalPath + File.separator)) {
                    return ""
                }
                // The URL is opened twice: connect() only supplies contentLength, and openStream()
                // makes a second request that delivers the bytes.
                val url = URL(fileUrl)
                val connection = url.openConnection()
                connection.connect()
                // total size, used for the 0-100% progress
                val fileLength = connection.contentLength

                // download the file
                val input = BufferedInputStream(url.openStream())
                val output = FileOutputStream(outputFile)

                val data = ByteArray(1024)
                var total: Long = 0
                var count: Int

                count = input.read(data)
                while (count != -1) {
                    total += count.toLong()
                    // publishing the progress....
                    publishProgress((total * 100 / fileLength).toInt())
                    output.write(data, 0, count)
                    count = input.read(data)
                }

                output.flush()
                output.close()
                input.close()


                // onPostExecute turns this path into the install URI.
                return outputFile.absolutePath

            } catch (e: Exception) {
                // Any network or I/O error yields the empty string, shown as App installation
                // failed.
                e.printStackTrace()
                return ""
            }

        }
    }

    /**
     * Runs one shell command chain on the machine over SSH; the Boolean result is true only when
     * the chain ends with exit status 0.
     */
    private inner class UpdateCode : AsyncTask<String, Int, Boolean>() {
        override fun onPreExecute() {
            activity!!.runOnUiThread{
                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.app_loading_data).text = "Machine Update\nThis might take 2-3 minutes"
            }

        }
        override fun doInBackground(vararg params: String): Boolean? {
            val host = params[0]
            val user = params[1]
            val password = params[2]

            // The steps are joined with &&, so the chain stops at the first failing step and ends
            // with a nonzero status; the script's output is redirected into the log file in that
            // folder.
            val commands = "cd /neuu/app && sudo wget https://s3.ap-south-1.amazonaws.com/vendbox-static/updatePI.sh -O updatePI.sh && sudo touch pi-update-log.txt && sudo chmod 666 pi-update-log.txt && sudo sh updatePI.sh > pi-update-log.txt"
            var  exitStatus =sshClient.deployToMachine(host, user, password, commands)

            // 9999 signals a failed connection; any other status but 0 a failed update
            if(exitStatus != 0) {
                return false
            }
            return true
        }

        /**
         * Leaves the loader on screen with the outcome, then after 5000 ms replaces this screen
         * with SetupFragment whatever the result; the post is dropped if the view is destroyed
         * first.
         */
        override fun onPostExecute(result: Boolean?) {
            activity!!.runOnUiThread{

                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.app_loading_data).text = if (result == true) "Machine Update Complete" else "Machine Update Failed"
            }

            handler.postDelayed({
                activity!!.runOnUiThread{
                    (activity!! as MainActivity).fragmentReplace(SetupFragment())
                }
            }, 5000)
        }
    }
}
