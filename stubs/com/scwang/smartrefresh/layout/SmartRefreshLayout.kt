// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): a frame around a list; a pull
// down (autoRefresh) or up (autoLoadMore, unless load-more is off) tells the listener and shows its
// state until finished.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {
    private var listener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    var isRefreshing = false
        private set

    fun setOnRefreshListener(listener: OnRefreshListener?): SmartRefreshLayout = apply { this.listener = listener }

    fun autoRefresh(): Boolean {
        isRefreshing = true
        listener?.onRefresh(this)
        return true
    }

    fun finishRefresh(): SmartRefreshLayout = apply { isRefreshing = false }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener?): SmartRefreshLayout =
        apply { this.listener = listener; loadMoreListener = listener }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener?): SmartRefreshLayout = apply { loadMoreListener = listener }

    var isEnableLoadMore = true
        private set

    fun setEnableLoadMore(enabled: Boolean): SmartRefreshLayout = apply { isEnableLoadMore = enabled }

    fun setEnableRefresh(enabled: Boolean): SmartRefreshLayout = this

    fun setEnableAutoLoadMore(enabled: Boolean): SmartRefreshLayout = this

    /** The header and the footer are kept off screen in this stand-in. */
    fun setRefreshHeader(header: android.view.View): SmartRefreshLayout = this

    fun setRefreshFooter(footer: android.view.View): SmartRefreshLayout = this

    fun autoLoadMore(): Boolean {
        if (!isEnableLoadMore) return false
        loadMoreListener?.onLoadMore(this)
        return true
    }

    fun finishLoadMore(): SmartRefreshLayout = this
}
