// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): told of a pull up at the list's end.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

fun interface OnLoadMoreListener {
    fun onLoadMore(refreshLayout: RefreshLayout)
}
