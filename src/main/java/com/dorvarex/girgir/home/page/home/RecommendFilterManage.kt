package com.dorvarex.girgir.home.page.home

/** The home feed's filter: 0 everyone, 1 same city, 2 same home town. */
object RecommendFilterManage {
    private var filterType = 0

    @JvmStatic
    fun getFilterType() = filterType

    @JvmStatic
    fun setFilterType(type: Int) {
        filterType = type
    }
}
