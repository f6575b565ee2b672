package com.meltevia.nueecore.callbacks

import android.support.v4.app.Fragment

/**
 *
 * The FragmentCallbacks contains two methods for adding and replacing the parent view Fragment.
 *
 */
interface FragmentCallbacks {
    /**
     * used to add any Fragment whose instance we will pass in
    */

    fun fragmentAdd(fragment: Fragment)

    /**
     * used to replace previous Fragment with whose instance we pass
     */

    fun fragmentReplace(fragment: Fragment)
}
