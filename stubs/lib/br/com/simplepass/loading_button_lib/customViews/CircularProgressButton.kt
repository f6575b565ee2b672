// Stand-in for the simplepass loading-button library (not served by the registry): only the members this app calls.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** A button that shows a busy state (disabled, "…") between startAnimation() and stopAnimation(). */
class CircularProgressButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    private var savedText: CharSequence? = null

    fun startAnimation() {
        if (savedText == null) savedText = text
        isEnabled = false
        text = "…"
    }

    fun stopAnimation() {
        savedText?.let { text = it }
        savedText = null
        isEnabled = true
    }

    /** Drops the text kept for the busy state. */
    fun dispose() {
        savedText = null
    }
}
