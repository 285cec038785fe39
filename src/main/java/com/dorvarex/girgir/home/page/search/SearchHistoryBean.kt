package com.dorvarex.girgir.home.page.search

/** A history chip: the stored keyword, read as its keyword. */
typealias SearchHistoryBean = SearchKeyword
