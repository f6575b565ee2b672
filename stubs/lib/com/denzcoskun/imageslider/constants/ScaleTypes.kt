// Stand-in for the denzcoskun ImageSlider library (not served by the registry): only the members this app calls.
package com.denzcoskun.imageslider.constants

import android.widget.ImageView

/** How each slide's image is scaled. */
enum class ScaleTypes(val scaleType: ImageView.ScaleType) {
    FIT(ImageView.ScaleType.FIT_CENTER)
}
