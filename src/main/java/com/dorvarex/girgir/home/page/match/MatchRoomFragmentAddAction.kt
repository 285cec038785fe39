/*
 * Appends a page of rows after the adapter's current data, and is run for each load-more result.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity

internal class MatchRoomFragmentAddAction(private val fragment: MatchRoomFragment, private val list: List<MultiItemEntity>) : () -> Unit {

    override fun invoke() {
        fragment.mListAdapter.addData(list)
    }
}
