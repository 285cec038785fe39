package com.dorvarex.girgir.framework.widget.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dorvarex.girgir.framework.util.LayoutUtils

/** A ViewPager whose pages run from right to left in a right-to-left layout. */
class RtlViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    init {
        if (LayoutUtils.isRtl()) rotationY = 180f
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (LayoutUtils.isRtl()) child.rotationY = 180f
    }
}
