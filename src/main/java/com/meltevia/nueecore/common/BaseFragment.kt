package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import butterknife.Unbinder
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseViewPresenter

abstract class BaseFragment :Fragment() {
    var baseViewPresenter: BaseViewPresenter? = null
    internal lateinit var baseModel: BaseModel
    private var unbinder: Unbinder? = null

    private var isRestored: Boolean = false
    protected lateinit var rootView: View

    abstract fun setLayoutId(): Int
    abstract fun initVariables(view: View)

    /**
     * Gets the view presenter.
     *
     * @return the view presenter
     */
    abstract fun setViewPresenter(): BaseViewPresenter?


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(setLayoutId(), container, false)
        unbinder = ButterKnife.bind(this, rootView)
        // The model gets the fragment's presenter now; onViewCreated stores it in
        // baseViewPresenter as well.
        baseModel = BaseModel(context, setViewPresenter())

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        unbinder = ButterKnife.bind(this, getView()!!)
        baseViewPresenter = setViewPresenter()
        // Taking focus lets the root view receive key events while this fragment is shown.
        getView()!!.setFocusableInTouchMode(true)
        getView()!!.requestFocus()
        // Consume clicks and touches so they don't reach views underneath
        getView()!!.setOnClickListener(View.OnClickListener {  })
        getView()!!.setOnTouchListener(View.OnTouchListener { view, motionEvent -> true })

        // initVariables runs only for a fresh view; a restored view goes through onResume instead.
        if (!isRestored) {
            initVariables(view)
        } else {
            onResume()
        }
    }


    /**
     * The fragment's view; throws while it has none (the support Fragment has no requireView).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun isInternetBack(hasInternet: Boolean) {


    }

    /**
     * Dp to px int.
     *
     * @param value the dp
     * @return the int
     */
    fun dpToPx(value: Int): Int {
        val r = activity!!.resources
        // Converts dp to pixels for the screen density, truncating; e.g. 16 dp at density 2.0
        // gives 32 px. Needs an attached activity.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), r.displayMetrics).toInt()
    }


}
