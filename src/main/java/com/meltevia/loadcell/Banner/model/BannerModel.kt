/*
 * Fetches a paged banner list over HTTP and hands the outcome to a BannerPresenter. getBannerList
 * builds the query URL from a stored "imei" value and the app version, records a request
 * timestamp, then starts the call with this object as its callback. handleResponse passes the body
 * text to the presenter. handleError, and any failure while reading or delivering the body, report
 * an error instead.
 */
package com.meltevia.loadcell.Banner.model

import android.content.Context
import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class BannerModel(
    context: Context,
    @Transient private val baseViewPresenter: BannerPresenter
) : BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper
    var map = HashMap<String, Any>()

    fun getBannerList(page: String) {
        // sp is lateinit and is assigned only here, so it stays unset until getBannerList first
        // runs.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val getBannerUrl =
            "https://shop.example/tm/promo/banner" + "?imei=" + sp.getString("imei") +
                    "&app_name=TINYMART" +
                    "&app_ver=" + AppUtility.getApplicationVersion(
                context!!
            ) + "&page=" + page
        // remember when the banner list was last requested
        sp.addString(
            "https://shop.example/tm/promo/banner",
            CommonUtil.getTimeStampinString()
        )
        // Passing this as the callback routes the result back into handleResponse or handleError
        // below.
        NetworkCall().getRequest(
            getBannerUrl,
            this,
            60L,
            60L
        )
    }

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // The request URL carries query parameters, so replies are matched by the base address
            // with contains rather than equality.
            if (url!!.contains("https://shop.example/tm/promo/banner")) {
                val res = response.body()!!.string()
                baseViewPresenter.updateGetBannerResponse(res)
            }
        } catch (e: Exception) {
            // Exceptions from reading the body or from updateGetBannerResponse land here, so the
            // presenter is told of an error instead.
            e.printStackTrace()
            if (url!!.contains("https://shop.example/tm/promo/banner")) {
                baseViewPresenter.handleGetBannerError()
            }
        }
    }

    override fun handleError(errorMsg: String?, url: String?) {
        super.handleError(errorMsg, url)
        try {
            if (url!!.contains("https://shop.example/tm/promo/banner")) {
                baseViewPresenter.handleGetBannerError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
