/*
 * Routes refresh-layout gestures to the view model: a pull reloads page 1, and pulling past the
 * end requests the next page, or ends the load when none remain.
 */
package com.dorvarex.girgir.home.page.match

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class MatchRoomFragmentRefreshListener(private val fragment: MatchRoomFragment) : OnRefreshLoadMoreListener {

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        fragment.mViewModel.ﶖ()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        fragment.mViewModel.ﻪ()
    }
}
