/*
 * Drives the room's bottom bar: its container is visible only while the link status is LIVING, and
 * the mic button's visibility and icon follow the room's mic state. Tapping the mic first checks
 * for an anchor ban. If there is none, a task runner block flips the icon at once and asks the
 * room console to switch the mic. When the console reports back, the room operator is refreshed on
 * the main thread. The operate callback is registered before switchMic is called.
 */
package com.duowan.voice.room.bottom

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.room.LiveBaseFragment
import com.duowan.voice.room.RoomOperator
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.dorvarex.girgir.framework.kt.switchMapPair
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.bindClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import task.TaskRunner
import account.AccountManager

class BottomBtnComponent: LiveBaseFragment() {
    private val tag = "BottomBtnComponent"

    override val layoutId: Int? = R.layout.layout_room_bottom_view_container

    override fun initViews() {
        requireView().findViewById<ImageView>(
            R.id.tv_operate_mic
        )!!.bindClick {
            handleMicClick()
        }
        // The observed pair carries the link status as its second value, and the mic button is
        // refreshed only while that status is LIVING.
        ZeusRoom.micEnabled.switchMapPair { ZeusRoom.linkStatus }.observe(viewLifecycleOwner, Observer { pair ->
            if (pair?.second == LinkStatus.LIVING) {
                updateMicIconVisibility()
            }
        })
        // The container starts hidden, and the observer below shows it only for LIVING and hides
        // it for any other status, including null.
        containerView?.visibility = View.GONE
        ZeusRoom.linkStatus.observe(viewLifecycleOwner, Observer { linkStatus ->
            if (linkStatus == LinkStatus.LIVING) {
                containerView?.visibility = View.VISIBLE
            } else {
                containerView?.visibility = View.GONE
            }
        })
    }

    fun updateMicIcon(isMicOpen: Boolean) {
        val isMicBanned = ZeusHelper.isMicBanned()
        Logger.d(
            getLogTag(),
            "updateMicIcon:$isMicOpen isMicBanned:$isMicBanned"
        )

        // A mic banned by the anchor always shows the open-mic drawable, whatever isMicOpen says.
        if (isMicBanned) {
            view?.findViewById<ImageView>(R.id.tv_operate_mic)?.background =
                resources.getDrawable(R.drawable.icon_room_mic_open)
        } else {
            // An open mic (true) picks icon_room_mic_close, and a closed one picks
            // icon_room_mic_open.
            view?.findViewById<ImageView>(R.id.tv_operate_mic)?.background =
                resources.getDrawable(
                    if (isMicOpen) R.drawable.icon_room_mic_close
                    else R.drawable.icon_room_mic_open
                )
        }
    }

    fun updateMicState(isMicOpen: Boolean) = updateMicIcon(isMicOpen)

    fun findCachedView(viewId: Int) = findContainerView(viewId)

    fun updateMicIconVisibility() {
        Logger.d(
            getLogTag(),
            "updateMicIconVisibility ${ZeusRoom.micEnabled.value}. tv_operate_mic:$view"
        )
        // A null micEnabled value hides the button, the same as false.
        view?.findViewById<ImageView>(R.id.tv_operate_mic)?.setVisibility(
            if (ZeusRoom.micEnabled.value == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )
        // A user seated before entering gets the icon of the mic's state, not only after a tap.
        if (ZeusRoom.micEnabled.value == true) updateMicIcon(ZeusHelper.isUserMicOn(AccountManager.getCurrentUid()))
    }

    /**
     * A null id returns the bottom button container itself; any lookup gives null when
     * containerView is gone.
     */
    fun findContainerView(viewId: Int?): View? {
        if (viewId == null) {
            return containerView?.findViewById<View>(R.id.cl_bottom_btn_container)
        }
        return containerView?.findViewById<View>(viewId)
    }

    private fun handleMicClick() {
        val isCurrentMicOpen = ZeusHelper.isUserMicOn(AccountManager.getCurrentUid())
        Logger.d(getLogTag(), "handleMicClick isCurrentMicOpen:$isCurrentMicOpen")
        // A banned user only gets a toast, and the mic is left untouched.
        if (ZeusHelper.isMicBanned()) {
            ToastUtil.show(R.string.room_user_ban_mic_by_anchor)
            return
        }
        TaskRunner.run(
            {
                var isMicOpen = ZeusHelper.isUserMicOn(AccountManager.getCurrentUid())

                // The icon is flipped before the console answers and is not rolled back here; the
                // later RoomOperator refresh is what follows the outcome.
                updateMicIcon(!isMicOpen)
                RoomConsole.setOperateCallback {
                    // Logging and refresh run on Dispatchers.Main in the fragment's lifecycle
                    // scope, so they are cancelled with the fragment.
                    lifecycleScope.launch(Dispatchers.Main) {
                        Logger.d(
                            getLogTag(),
                            "handleMicClick callBack isMicOpen=$isMicOpen operateSuc=$it newIsMicOpen=${ZeusHelper.isUserMicOn(
                                AccountManager.getCurrentUid()
                            )}"
                        )
                        RoomOperator.refresh()
                    }
                }
                RoomConsole.switchMic(!isMicOpen)
            }, {
                // An exception from the block is only logged, and the icon may already have been
                // flipped by then.
                Logger.d(getLogTag(), "handleMicClick exception:${it.message}")
            }
        )
    }

    override fun getLogTag() = tag
}
