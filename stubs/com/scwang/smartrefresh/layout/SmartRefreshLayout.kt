// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): a frame around a list; a pull
// down (autoRefresh) tells the refresh listener and shows refreshing until finishRefresh.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {
    private var listener: OnRefreshListener? = null
    var isRefreshing = false
        private set

    fun setOnRefreshListener(listener: OnRefreshListener?): SmartRefreshLayout = apply { this.listener = listener }

    fun autoRefresh(): Boolean {
        isRefreshing = true
        listener?.onRefresh(this)
        return true
    }

    fun finishRefresh(): SmartRefreshLayout = apply { isRefreshing = false }
}
