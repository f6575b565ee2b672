package com.meltevia.loadcell.Utils

import android.content.Context
import android.support.v4.view.ViewPager
import android.view.View

/**
 * Carousel look for a ViewPager: pages away from the centre shrink and fade with their distance.
 */
class CarouselEffectTransformer(context: Context?) : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val distance = Math.min(1f, Math.abs(position))
        page.scaleX = 1f - 0.2f * distance
        page.scaleY = 1f - 0.2f * distance
        page.alpha = 1f - 0.5f * distance
    }
}
