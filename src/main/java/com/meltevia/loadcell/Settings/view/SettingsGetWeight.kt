/*
 * Settings screen that asks the machine for weights. initVariables sets up the toolbar and back
 * button, builds a GetWeightModel with this fragment as its presenter, and wires two buttons that
 * send a tray number or a door number to it. The model's replies and errors come back through the
 * GetWeightPresenter callbacks, which all hand their text to showWeight, so the single weight_text
 * view shows either the pending status or the latest answer.
 */
package com.meltevia.loadcell.Settings.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.GetWeightModel
import com.meltevia.loadcell.Settings.presenter.GetWeightPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

/**
 * Shows the machine's weight reading for one tray, or the active weights of one door, as the
 * machine sends them.
 */
class SettingsGetWeight : BaseFragment(), GetWeightPresenter {
    /**
     * Set in initVariables before the button listeners that use it are attached; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var getWeightModel: GetWeightModel

    override fun setLayoutId(): Int {
        return R.layout.fragment_get_weight
    }

    /**
     * No view presenter goes to the base class; results reach this fragment through the
     * GetWeightPresenter callbacks that GetWeightModel is given.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Get Weight\nEnter Tray or Door number"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        (activity!! as MainActivity).showBackBtn()
        // Back builds a fresh MachineSettings and replaces this screen with it.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).fragmentReplace(MachineSettings())
        }
        getWeightModel = GetWeightModel(context!!, this)
        view.findViewById<Button>(R.id.get_weight_button).setOnClickListener {
            // The tray is sent as raw text: any non-empty input, digits or not, reaches the model,
            // and an empty field makes the click do nothing.
            val tray = view.findViewById<EditText>(R.id.weight_tray_num).text.toString()
            if (tray.isNotEmpty()) {
                view.findViewById<TextView>(R.id.weight_text).text = "Getting weight of tray $tray"
                getWeightModel.getWeight(tray)
            }
        }
        view.findViewById<Button>(R.id.get_all_weight_button).setOnClickListener {
            // The door must parse as an Int: "2" sends 2, while "" or "2a" give null and the click
            // is ignored.
            val door = view.findViewById<EditText>(R.id.weight_door_num).text.toString().toIntOrNull()
            if (door != null) {
                view.findViewById<TextView>(R.id.weight_text).text = "Getting weights of door $door"
                getWeightModel.getAllWeight(door)
            }
        }
    }

    /**
     * Replies arrive on a network thread, so the text is set on the UI thread.
     */
    private fun showWeight(text: String?) {
        // activity and view are null once the fragment is detached or its view is gone, so a late
        // reply is dropped.
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.weight_text)?.text = text
        }
    }

    /**
     * Replies and errors are shown the same way, as the raw text received, for example a JSON body
     * with "weight":1380.
     */
    override fun updateGetWeightResponse(res: String?) {
        showWeight(res)
    }

    override fun updateGetAllWeightResponse(res: String?) {
        showWeight(res)
    }

    override fun handleGetWeightError(s: String) {
        showWeight(s)
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }
}
