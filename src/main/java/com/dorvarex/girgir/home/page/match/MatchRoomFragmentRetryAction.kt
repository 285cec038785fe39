/*
 * Runs the fragment's empty-view retry handling when the retry control is clicked.
 */
package com.dorvarex.girgir.home.page.match

import android.view.View

internal class MatchRoomFragmentRetryAction(private val fragment: MatchRoomFragment) : (View) -> Unit {

    override fun invoke(view: View) {
        fragment.鬒()
    }
}
