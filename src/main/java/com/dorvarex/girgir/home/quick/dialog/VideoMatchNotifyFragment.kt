/*
 * Notification fragment that inflates the backstage layout and, once the view exists, hands
 * view_videoNotify the arguments and two callbacks. Both callbacks start as no-ops and are
 * replaced through updatePickBlock and updateCloseBlock. Those updates must come before
 * onViewCreated, since only the blocks held then reach the view.
 */
package com.dorvarex.girgir.home.quick.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorvarex.girgir.home.R
import com.norvino.notify.NotifyBaseFragment
import kotlinx.android.synthetic.main.quick_video_match_notify_backstage.*

class VideoMatchNotifyFragment : NotifyBaseFragment() {

    private var pickBlock :()-> Unit = {}
    private var closeBlock :()-> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(context).inflate(R.layout.quick_video_match_notify_backstage, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view_videoNotify.initData(arguments)
        // Close is passed first, then pick.
        view_videoNotify.setCallBack( closeBlock, pickBlock)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updatePickBlock(block: () -> Unit) {
        this.pickBlock = block
    }

    fun updateCloseBlock(block: () -> Unit) {
        this.closeBlock = block
    }
}
