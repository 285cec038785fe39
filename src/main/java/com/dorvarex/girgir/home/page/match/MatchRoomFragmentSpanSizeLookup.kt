/*
 * Gives room rows (type 0) one grid column; any other row, or a position past the data, spans the
 * full width.
 */
package com.dorvarex.girgir.home.page.match

import androidx.recyclerview.widget.GridLayoutManager

class MatchRoomFragmentSpanSizeLookup(private val fragment: MatchRoomFragment, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int =
        if (fragment.mListAdapter.data.getOrNull(position)?.getItemType() == 0) 1 else manager.spanCount
}
