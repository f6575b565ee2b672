// Stand-in for the denzcoskun ImageSlider library (not served by the registry): only the members this app calls.
package com.denzcoskun.imageslider.models

/** One slide: a file path (starting with "/") or a URL. */
class SlideModel(val imageUrl: String)
