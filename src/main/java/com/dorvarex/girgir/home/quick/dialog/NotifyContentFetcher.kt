/*
 * Gives the notification layer a VideoMatchNotifyFragment under a fixed tag, handing it this
 * fetcher's arguments and its close and pick callbacks.
 */
package com.dorvarex.girgir.home.quick.dialog

import android.content.Context
import android.os.Bundle
import com.norvino.notify.IContentFetcher
import com.norvino.notify.NotifyBaseFragment

class NotifyContentFetcher(
    private val arguments: Bundle?,
    private val closeBlock  :()-> Unit,
    private val pickBlock :()-> Unit
) : IContentFetcher {

    override fun fragmentTag(): String {
        return "VideoMatchNotifyFragment"
    }

    /**
     * Each call builds a new fragment, with its callbacks set before it is returned and before its
     * view exists.
     */
    override fun fetchFragment(context: Context): NotifyBaseFragment {
        val fragment = VideoMatchNotifyFragment()
        fragment.arguments = arguments
        fragment.updateCloseBlock(closeBlock)
        fragment.updatePickBlock(pickBlock)
        return fragment
    }
}
