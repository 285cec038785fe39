/*
 * Forwards row taps to the fragment, which opens the room behind the tapped position; its 滑
 * override only writes a log line.
 */
package com.dorvarex.girgir.home.page.match

import android.view.View
import log.Logger
import com.dorvarex.girgir.home.utils.ItemClickListener

class MatchRoomFragmentItemClickListener(private val fragment: MatchRoomFragment) : ItemClickListener() {

    override fun 滑() = Logger.info(fragment.getTags(), "room clicks attached")

    override fun onItemClick(view: View?, position: Int) {
        fragment.`＄`(position)
    }
}
