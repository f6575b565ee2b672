// Stand-in for the luizgrp SectionedRecyclerViewAdapter library (not served by the registry): only the members
// this app calls.
package io.github.luizgrp.sectionedrecyclerviewadapter

/** The layouts a section's header and items are inflated from. */
class SectionParameters private constructor(val itemResourceId: Int, val headerResourceId: Int) {

    class Builder {
        private var itemResourceId = 0
        private var headerResourceId = 0

        fun itemResourceId(id: Int) = apply { itemResourceId = id }

        fun headerResourceId(id: Int) = apply { headerResourceId = id }

        fun build() = SectionParameters(itemResourceId, headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
