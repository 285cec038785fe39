package com.duowan.voice.shortvideo.play.widget

/** The list's load-more row and its status (1: default, 2: loading, 3: failed, 4: end). */
open class LoadMoreView {
    var loadMoreStatus = 1
        private set

    fun setLoadMoreStatus(status: Int) {
        loadMoreStatus = status
    }
}
