package com.dorvarex.girgir.dynamic.bean

/** Where the detail page was opened from, as reported with its exposure. */
enum class DynamicDetailSource(val source: Int) {
    DYNAMIC_LIST(1)
}
