/*
 * Opens the search screen with an empty query, using the fragment's context.
 */
package com.dorvarex.girgir.home.page.match

import com.dorvarex.girgir.home.page.search.SearchActivity

internal class MatchRoomFragmentSearchAction(private val fragment: MatchRoomFragment) : () -> Unit {

    override fun invoke() {
        SearchActivity.start(fragment.context, "")
    }
}
