package com.dorvarex.girgir.home.page.match

import android.view.View
import com.dorvarex.girgir.home.utils.ItemClickListener

class MatchRoomFragmentItemClickListener(private val fragment: MatchRoomFragment) : ItemClickListener() {

    override external fun 滑()

    /**
     * Passes the raw adapter position to the fragment unchanged.
     */
    override fun onItemClick(view: View?, position: Int) {
        fragment.`＄`(position)
    }
}
