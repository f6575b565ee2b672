// Stand-in for the eyalbira loading-dots library (not served by the registry): only the members this app calls.
package com.eyalbira.loadingdots

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** A row of dots shown while something loads; the app only shows and hides it. */
class LoadingDots(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        text = "● ● ●"
        gravity = Gravity.CENTER
    }
}
