package com.meltevia.nueecore.basePresenter

import okhttp3.Response
import org.json.JSONException
import java.io.IOException

/**
 *
 * The BaseModelPresenter is Interface Added for the Network Calls from BaseModel.
 *
 * These methods will take common responseCode from the WebService or Exceptions.
 *
 */

interface BaseModelPresenter {
    /**
     * Used to handle the Response from @NetworkCall.kt
     * response - Response from the web service.
     * url - the url of the api whose response is being handed over
     * this can be used to check which api is called so that responses get handeled accordingly
     */
    @Throws(IOException::class, JSONException::class)
    fun handleResponse(response: Response, url: String?)

    /**
     * Used to handle the Error Response from @NetworkCall.kt
     * errorMsg- Error Transform Exception with the proper error message.
     * url - the url of the api whose error is being handed over
     * this can be used to check which api is called so that errors get handeled accordingly
     */
    fun handleError(errorMsg: String?, url: String?)
}
