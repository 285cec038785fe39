/*
 * Shows a toast about the peer's black video on the call screen.
 */
package com.duowan.voice.videochat.link.blackscreen

import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.framework.util.ToastUtil
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.link.LinkViewModel

/** Tells the user the peer's video is black. */
class ShowBlackScreenTipsDialog {
    fun action(args: Pair<FragmentActivity?, LinkViewModel>) {
        // `== false` skips the toast both for a finishing activity and for a null one.
        if (args.first?.isFinishing == false) ToastUtil.showToast(R.string.video_chat_black_screen_tips)
    }
}
