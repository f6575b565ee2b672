// Stand-in for the Toasty library (not served by the registry): only the members this app calls.
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast

object Toasty {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT

    /** A toast with white text on green. */
    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int) = make(context, message, duration, "#388E3C")

    /** A toast with white text on red. */
    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int) = make(context, message, duration, "#D32F2F")

    private fun make(context: Context, message: CharSequence, duration: Int, colour: String): Toast {
        val text = TextView(context)
        text.text = message
        text.setTextColor(Color.WHITE)
        text.setBackgroundColor(Color.parseColor(colour))
        text.setPadding(32, 16, 32, 16)
        val toast = Toast(context)
        toast.view = text
        toast.duration = duration
        return toast
    }
}
