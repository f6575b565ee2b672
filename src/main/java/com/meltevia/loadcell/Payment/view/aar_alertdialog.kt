/*
 * Builds an AlertDialog from a custom layout holding an icon, a title and a message, using chained
 * setters that each return the same builder. The setters only record values. build() applies them
 * all at once: it inflates the layout, colours and fills it, wires both button listeners, shows
 * the dialog and only then colours its two buttons. Colour ids are resolved through the activity
 * each time color() is called in build().
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.meltevia.loadcell.R
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon

/**
 * A FancyAlertDialog-style dialog whose colours are colour resource ids: icon, title and message
 * on the background colour, and two coloured buttons. build() shows it.
 */
class aar_alertdialog private constructor(private val activity: Activity) {

    private var title = ""
    private var message = ""
    private var positiveText = ""
    private var negativeText = ""
    /**
     * The colour fields hold resource ids, not colour values; a resolved colour int passed to a
     * setter would fail the resource lookup in color().
     */
    private var titleColor = R.color.primaryTextColor
    private var messageColor = R.color.primaryTextColor
    private var backgroundColor = R.color.white
    private var positiveBackground = R.color.white
    private var negativeBackground = R.color.white
    /**
     * Only Animation.POP changes anything in build(); null or any other value keeps the default
     * window animation.
     */
    private var animation: Animation? = null
    private var cancellable = true
    /**
     * icon stays 0 and iconVisibility stays null until setIcon is called, and a null visibility
     * hides the icon in build().
     */
    private var icon = 0
    private var iconVisibility: Icon? = null
    private var positiveListener: FancyAlertDialogListener? = null
    private var negativeListener: FancyAlertDialogListener? = null

    companion object {
        fun builder(activity: Activity) = aar_alertdialog(activity)
    }

    fun setTitle(title: String) = apply { this.title = title }
    fun setMessage(message: String) = apply { this.message = message }
    fun setTitleColor(color: Int) = apply { titleColor = color }
    fun setMessageColor(color: Int) = apply { messageColor = color }
    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
    fun setPositiveBtnText(text: String) = apply { positiveText = text }
    fun setNegativeBtnText(text: String) = apply { negativeText = text }
    fun setPositiveBtnBackground(color: Int) = apply { positiveBackground = color }
    fun setNegativeBtnBackground(color: Int) = apply { negativeBackground = color }
    fun setAnimation(animation: Animation) = apply { this.animation = animation }
    fun isCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }
    fun setIcon(icon: Int, visibility: Icon) = apply { this.icon = icon; iconVisibility = visibility }
    /**
     * The listener's OnClick runs when its button is pressed; with no listener set, pressing the
     * button just closes the dialog.
     */
    fun OnPositiveClicked(listener: FancyAlertDialogListener) = apply { positiveListener = listener }
    fun OnNegativeClicked(listener: FancyAlertDialogListener) = apply { negativeListener = listener }

    fun build(): AlertDialog {
        val view = View.inflate(activity, R.layout.aar_alertdialog, null)
        view.setBackgroundColor(color(backgroundColor))
        view.findViewById<ImageView>(R.id.aar_icon).setImageResource(icon)
        view.findViewById<ImageView>(R.id.aar_icon).visibility = if (iconVisibility == Icon.Visible) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.aar_title).text = title
        view.findViewById<TextView>(R.id.aar_title).setTextColor(color(titleColor))
        view.findViewById<TextView>(R.id.aar_message).text = message
        view.findViewById<TextView>(R.id.aar_message).setTextColor(color(messageColor))
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(cancellable)
            .setPositiveButton(positiveText) { _, _ -> positiveListener?.OnClick() }
            .setNegativeButton(negativeText) { _, _ -> negativeListener?.OnClick() }
            .create()
        if (animation == Animation.POP) dialog.window?.attributes?.windowAnimations = android.R.style.Animation_Dialog
        // show() must come before the button colouring, because getButton returns null until the
        // dialog has been shown.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(color(positiveBackground))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(color(negativeBackground))
        return dialog
    }

    /**
     * Turns a colour resource id into a colour value through the activity.
     */
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
}
