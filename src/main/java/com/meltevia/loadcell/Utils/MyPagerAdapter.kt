package com.meltevia.loadcell.Utils

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * One page per drawable id. Mode 1 shows the images as they are (the door-open carousel); mode 2
 * shows them faded, as the background pager behind it.
 */
class MyPagerAdapter(private val context: Context?, private val images: IntArray, private val mode: Int) : PagerAdapter() {

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(context)
        image.setImageResource(images[position])
        if (mode == 2) image.alpha = 0.3f
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
