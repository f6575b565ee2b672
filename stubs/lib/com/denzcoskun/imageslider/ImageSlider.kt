// Stand-in for the denzcoskun ImageSlider library (not served by the registry): only the members this app calls.
package com.denzcoskun.imageslider

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.ViewFlipper
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.squareup.picasso.Picasso
import java.io.File

/** Shows the slides one after another, 3 s each. */
class ImageSlider(context: Context, attrs: AttributeSet?) : ViewFlipper(context, attrs) {
    init {
        setFlipInterval(3000)
    }

    fun setImageList(imageList: List<SlideModel>, scaleType: ScaleTypes) {
        stopFlipping()
        removeAllViews()
        for (slide in imageList) {
            val image = ImageView(context)
            image.scaleType = scaleType.scaleType
            addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val path = slide.imageUrl
            (if (path.startsWith("/")) Picasso.get().load(File(path)) else Picasso.get().load(path)).into(image)
        }
        if (imageList.size > 1) startFlipping()
    }
}
