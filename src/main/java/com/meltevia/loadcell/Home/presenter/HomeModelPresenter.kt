/*
 * Home model-side presenter contract, adding nothing to BaseModelPresenter.
 */
package com.meltevia.loadcell.Home.presenter

import com.meltevia.nueecore.basePresenter.BaseModelPresenter

interface HomeModelPresenter : BaseModelPresenter {
}
