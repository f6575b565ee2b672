/*
 * Draws a divider across the list's padded width just below each visible child except the last.
 */
package com.meltevia.loadcell.Door.view

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import com.meltevia.loadcell.R

/**
 * Draws R.drawable.line_divider under every row but the last.
 */
class SimpleDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider = context.resources.getDrawable(R.drawable.line_divider, null)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The loop stops at childCount - 1, so the last visible child gets no divider; with zero
        // or one child nothing is drawn.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            // The divider starts below the child's bottom margin and is intrinsicHeight tall.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
