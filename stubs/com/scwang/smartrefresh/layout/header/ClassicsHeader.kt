// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): the classic pull-down header.
package com.scwang.smartrefresh.layout.header

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class ClassicsHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
