// Stand-in for Material Components' ChipGroup, which the registries reachable here do not serve: a
// plain ViewGroup, so that BlueprintRenderer's type checks compile and run. Not shipped in the
// library jar.
package com.google.android.material.chip

import android.content.Context
import android.view.ViewGroup

open class ChipGroup(context: Context) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }
    }
}
