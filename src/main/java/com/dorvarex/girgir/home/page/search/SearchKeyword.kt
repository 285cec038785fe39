/*
 * Holds one search text; keyword returns content, and equality compares content.
 */
package com.dorvarex.girgir.home.page.search

data class SearchKeyword(val content: String) {
    val keyword get() = content
}
