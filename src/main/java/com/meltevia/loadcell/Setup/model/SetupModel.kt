/*
 * Builds request URLs from stored preferences and fires GET or POST calls through NetworkCall,
 * with this model as the callback. It routes each finished call back to SetupPresenter by matching
 * substrings of the request URL. Most calls go to the base URL saved under PI_URL or camera_url,
 * while status capture goes to a fixed host keyed by the stored imei. Some routing branches read
 * sp, so a request method must have assigned it before a response or error arrives.
 */
package com.meltevia.loadcell.Setup.model

import android.content.Context
import android.util.Log

import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as both model and network callback: every request method passes this to NetworkCall, which
 * later calls handleResponse or handleError.
 */
class SetupModel (context: Context, viewPresenter: SetupPresenter): BaseModel(context, viewPresenter), BaseModelPresenter{

    @Transient
    private val baseViewPresenter: SetupPresenter = viewPresenter
    /**
     * Reassigned on every request; being lateinit, reading it before any request method has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferenceHelper

    fun getMachineId(){
        Log.d("api call","Get machine id call")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        // The raw response body of this call is later handed unparsed to updateMachineId.
        val url=sp.getString("PI_URL")+"/getMachineId"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest(url,this,60,10)
    }

    fun getCameraIpAddress(){
        Log.d("api call","Get Camera IP Address")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        val url=sp.getString("PI_URL")+"/getCameraIp"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest(url,this,60,10)
    }

    fun getStatusCapture(){
        Log.d("api call","Status Capture call")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        // Unlike the Pi calls, this uses a fixed host, with the stored imei concatenated into the
        // query string.
        val url="https://pre-prod-api.store.example/status/capture?imei="+sp.getString("imei")+"&type=tab"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest(url,this,60,10)
    }

    /**
     * Same status capture, sent with a camera picture (Base64 JPEG) as JSON {"image": ...}.
     */
    fun statusCaptureCheck(image: String){
        Log.d("api call","Status Capture check call")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        val url="https://pre-prod-api.store.example/status/capture?imei="+sp.getString("imei")+"&type=tab"
        val networkCall: NetworkCall= NetworkCall()
        // Posts the image as a one-field JSON body to the same URL as getStatusCapture, so both
        // replies reach updateStatusCapture alike.
        networkCall.postRequest(url,JSONObject().put("image",image).toString(),this,60,10)
    }

    fun stopCamera(){
        Log.d("api call","Stop camera call")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        val url=sp.getString("PI_URL")+"/stopCam"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest(url,this,60,10)
    }

    fun piUpdateCheck(){
        Log.d("api call","piUpdateCheck")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        // Both this and cameraPiUpdateCheck end in /isUpdateNeeded; responses are told apart only
        // by which stored base URL the full URL contains.
        val url=sp.getString("PI_URL")+"/isUpdateNeeded"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest( url, this, 20, 10 )

    }

    fun cameraPiUpdateCheck(){
        Log.d("api call","cameraPiUpdateCheck")
        sp= SharedPreferenceHelper("Load_cell_data",context)
        val url=sp.getString("camera_url")+"/isUpdateNeeded"
        val networkCall: NetworkCall= NetworkCall()
        networkCall.getRequest( url, this, 20, 10 )

    }

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        // Branches are tried in order and the first match wins; a URL that matches none, such as
        // the /stopCam call, is not forwarded.
        when{

            url!!.contains("/getMachineId")->{
                Log.d("api call","get machine id response")
                val res = response.body()!!.string()
                baseViewPresenter.updateMachineId(res)

            }
            // No response data is passed on; only completion of the call is reported.
            url.contains("/status/capture")->{
                baseViewPresenter.updateStatusCapture()
            }
            // sp is read only after the earlier branches fail; if the camera URL also contained
            // the PI_URL string, a camera update reply would be routed here.
            url.contains(sp.getString("PI_URL"))&&url.contains("/isUpdateNeeded")->{
                val res = response.body()!!.string()
                baseViewPresenter.updatePiVerCheck(res)
            }
            url.contains("/getCameraIp")->{
                val res = response.body()!!.string()
                baseViewPresenter.updateGetCameraIp(res)
            }
            url.contains(sp.getString("camera_url"))&&url.contains("/isUpdateNeeded")->{
                val res = response.body()!!.string()
                baseViewPresenter.updateCameraPiVerCheck(res)
            }
        }
    }

    override fun handleError(o: String?, url: String?) {
        // The error text o is not used for routing, and the machine-id failure always reports the
        // fixed message below.
        super.handleError(o, url)
        when{
            url!!.contains("/getMachineId")->{
                baseViewPresenter.handleNetworkError("Machine is offline")
            }
            url.contains(sp.getString("PI_URL"))&&url.contains("/isUpdateNeeded")->{
                baseViewPresenter.handlePiVerCheckError()
            }
            url.contains("/getCameraIp")->{
                baseViewPresenter.handleGetCameraIpError()
            }
            url.contains(sp.getString("camera_ip"))&&url.contains("/isUpdateNeeded")->{
                baseViewPresenter.handleCameraPiVerCheckError()
            }
        }
    }
}
