/*
 * Runs the home screen. Once the view exists, it creates a HomeModel that points back to this
 * fragment and sends the refill request. It sends the request again whenever the base class
 * reports that the internet connection has returned. The model calls updateMydata when a response
 * arrives.
 */
package com.meltevia.loadcell.Home

import android.util.Log
import android.view.View

import com.meltevia.loadcell.Home.model.HomeModel
import com.meltevia.loadcell.Home.presenter.HomeViewPresenter
import com.meltevia.loadcell.R
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

class HomeFragment : BaseFragment(),HomeViewPresenter{
    /**
     * Stays null until initVariables runs, and isInternetBack dereferences it with !!, so a
     * connectivity callback that arrives earlier would throw.
     */
    private var homeModel: HomeModel?=null

    override fun setLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initVariables(view: View) {
        homeModel= HomeModel(view.context, this)
        homeModel!!.sendMachinerequest()
    }

    override fun setViewPresenter(): BaseViewPresenter?=this


    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateMydata() {
        Log.e("test","testtt")

    }

    override fun isInternetBack(hasInternet:Boolean) {
        super.isInternetBack(hasInternet)
        Log.e("Internet hass","adasdad")
        // The request is resent only when the connection comes back, not when it drops.
        if(hasInternet)
            homeModel!!.sendMachinerequest();
    }
}
