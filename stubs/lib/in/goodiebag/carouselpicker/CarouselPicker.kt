// Stand-in for the goodiebag CarouselPicker library (not served by the registry): only the members this app
// calls. The app names CarouselPicker.CarouselViewAdapter only as the type of a field it never sets.
package `in`.goodiebag.carouselpicker

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class CarouselPicker(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    abstract class CarouselViewAdapter : PagerAdapter()
}
