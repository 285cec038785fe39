/*
 * Handles the result of an unlock prompt. On true, it waits three seconds on a handler built from
 * the activity, then stops the chat unless the activity is destroyed or the chat is already
 * running. On false, it stops the chat at once.
 */
package com.duowan.voice.videochat.link

import androidx.fragment.app.FragmentActivity

import com.dorvarex.girgir.framework.util.lifecycle.LifecycleHandler
import com.dorvarex.girgir.framework.util.BooleanUtil

import kotlin.jvm.functions.Function1

/**
 * 解锁视频通话回调
 */
internal class UnlockVideoChatCallback(private val activity: FragmentActivity, private val component: LinkComponent) :
    Function1<Boolean, Unit> {

    override fun invoke(unlock: Boolean) {
        if (unlock) {
            LifecycleHandler(activity).postDelayed({
                // The destroyed check skips the delayed stop if the screen closed during the wait.
                if (!activity.isDestroyed && !BooleanUtil.isTrue(component.viewModel.dataSource?.isChatting)) {
                    component.viewModel.dataSource?.stopChat(true)
                }
            }, 3000L)
        } else {
            component.viewModel.dataSource?.stopChat(true)
        }
    }
}
