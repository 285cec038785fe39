package com.dorvarex.girgir.framework.widget.paging.adapter

/** Where a list's refresh is: still loading, or finished (its rows are shown). */
sealed class RefreshState {
    object Loading : RefreshState()
    object Finished : RefreshState()
}
