/*
 * Builds a RefillData request, marks it as checked and sends it, then calls the view presenter's
 * updateMydata once handleResponse receives a response.
 */
package com.meltevia.loadcell.Home.model

import android.content.Context

import com.meltevia.loadcell.Home.presenter.HomeViewPresenter
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.models.RefillData

import okhttp3.Response

/**
 * The presenter is nullable here but forced with !! for the base class, so constructing with null
 * throws.
 */
class HomeModel(context:Context, private val homeViewPresenter: HomeViewPresenter?):BaseModel(context, homeViewPresenter!!){

    init {
        this.context = context
    }

    fun sendMachinerequest(){
        val refillData = RefillData()
        refillData.isChecked = true
        // The model itself is passed along with the context when the request is sent.
        refillData.sendRequest(context,this)
    }
    override fun handleError(errorMsg: String?, url: String?) {

    }
    override fun handleResponse(response: Response, url: String?) {
        if (homeViewPresenter != null)
            homeViewPresenter.updateMydata()
    }
}
