/*
 * Backs a room's more-options sheet: it reads and edits the room notice and title, locks or
 * unlocks the room, keeps local sound and auto-mic flags, and tells the UI to open the sheet
 * through a shared flow. fetchNotice suspends until the SDK answers and posts the response into
 * ZeusRoom.liveStreamInfoLive. setNotice later reads that cached value as the old notice to
 * compare against and writes the new notice back into it on success. When the server rejects a
 * title or notice, the user sees either the tip as a toast or, if a message is present, a dialog
 * through IOrderPunish on the top activity.
 */
package com.duowan.voice.room.more

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duowan.voice.videochat.R
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.duowan.voice.zeus.repo.ZeusRoomRepo
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk

class MoreOptionDataSource : ViewModel() {
    /**
     * Default MutableSharedFlow has no replay and no buffer, so an emission made while nothing
     * collects is lost rather than delivered to a later collector.
     */
    private val mutableFlowLazy = lazy { MutableSharedFlow<Boolean>() }
    private val mutableFlow by mutableFlowLazy
    val showMoreDialogFlow: SharedFlow<Boolean> = mutableFlow

    var enabled = true
        set(value) {
            field = value
        }

    companion object {
        private const val TAG = "MoreOptionDataSource"
    }

    /**
     * Returns true only when the notice loads and false on any SDK error; the callback must resume
     * exactly once, since resuming a coroutine twice throws.
     */
    suspend fun fetchNotice() = suspendCoroutine<Boolean> {
        Logger.d(TAG, "getNotice")
        LiveSdk.instance.getRoomNotice(
            ZeusSession.currentSession(),
            object : ILiveCallback<Lpfm2ClientLivepublish.GetNoticeRsp> {
                override fun onDataNotAvailable(errno: Int, desc: String) {
                    Logger.d(TAG, "getNotice onDataNotAvailable $errno $desc")
                    it.resume(false)
                }

                override fun onDataLoaded(result: Lpfm2ClientLivepublish.GetNoticeRsp) {
                    Logger.d(TAG, "getNotice onDataLoaded $result")
                    // postValue hands the value to the main thread asynchronously, so observers
                    // may see it after this coroutine has already resumed.
                    ZeusRoom.liveStreamInfoLive.postValue(result)
                    it.resume(true)
                }
            })
    }

    fun setTitle(newTitle: String, oldTitle: String, cover: String) {
        Logger.d(TAG, "setTitle newTitle: $newTitle oldTitle: $oldTitle")
        // An unchanged title sends no request and shows nothing.
        if (newTitle.equals(oldTitle)) {
            Logger.d(TAG, "title not changed return")
            return
        }
        when {
            // An empty title is rejected locally with a toast and never reaches the server.
            newTitle.isEmpty() -> ToastUtil.showToast(R.string.room_setting_empty_tips)
            newTitle.equals(oldTitle) -> return
            else -> {
                val service = ServiceLocator.get(IBizSwitchService::class.java)
                // The update stops only when the service exists and reports false; if the service
                // is missing, null == false is false and the request goes ahead.
                if (service?.isBizAvailable(100) == false) {
                    service?.toastBizUnavailable()
                    Logger.d(TAG, "toastBizUnavailable")
                    return
                }
                ZeusRoomRepo.updateTitle(ZeusSession.currentSession(), newTitle, object : ILiveCallback<Lpfm2ClientLivepublish.SetTitleRsp> {
                    override fun onDataNotAvailable(errno: Int, desc: String) {
                        Logger.d(TAG, "edit title onDataNotAvailable $errno $desc")
                        ToastUtil.showTextToast(desc)
                    }

                    override fun onDataLoaded(result: Lpfm2ClientLivepublish.SetTitleRsp) {
                        Logger.d(TAG, "edit title onDataLoaded $result")
                        // Code 0 counts as success and shows nothing here; with any other code, an
                        // empty message falls back to the tip toast, otherwise a dialog is shown.
                        if (result.base.code != 0) {
                            val message = result.base.message
                            if (TextUtils.isEmpty(message)) {
                                ToastUtil.showTextToast(result.base.tip)
                            } else {
                                val act = ActivityTracker.getTopActivity()
                                // Without a top activity or a punish service, the rejection is
                                // dropped silently.
                                if (act == null) {
                                    return
                                }
                                val iOrderPunish = ServiceLocator.get(IOrderPunish::class.java)
                                if (iOrderPunish == null) {
                                    return
                                }
                                iOrderPunish.showNoticeDialogWithDefaults("", message, act)
                            }
                        }
                    }
                })
            }
        }
    }


    fun clearTitle() {
        // Sends an empty title; code 0 shows the success string, while any other code or a failed
        // request shows the failure string.
        ZeusRoomRepo.setTitle(ZeusSession.currentSession(), "", object : ILiveCallback<Lpfm2ClientChannel.UnlockRoomRsp> {
            override fun onDataNotAvailable(errno: Int, desc: String) {
                ToastUtil.showToast(R.string.unlock_room_failed)
            }

            override fun onDataLoaded(result: Lpfm2ClientChannel.UnlockRoomRsp) {
                if (result.base.code == 0) ToastUtil.showToast(R.string.unlock_room_succeed) else {
                    ToastUtil.showToast(R.string.unlock_room_failed)
                }
            }
        })
    }


    fun setNotice(newNotice: String) {
        // Before fetchNotice has filled the cache, the old notice is "", so calling with "" sends
        // no request.
        val oldNotice = (ZeusRoom.liveStreamInfoLive.value)?.notice ?: ""
        Logger.d(TAG, "setNotice newNotice: $newNotice oldNotice: $oldNotice")
        if (newNotice != oldNotice) {
            LiveSdk.instance.setRoomNotice(
                ZeusSession.currentSession(),
                newNotice, object : ILiveCallback<Lpfm2ClientLivepublish.SetNoticeRsp> {
                    override fun onDataNotAvailable(errno: Int, desc: String) {
                        Logger.d(TAG, "setRoomNotice onDataNotAvailable $errno $desc")
                        ToastUtil.showTextToast(desc)
                    }

                    // Rejections take the same toast-or-dialog path as setTitle; only code 0
                    // updates the cached notice.
                    override fun onDataLoaded(result: Lpfm2ClientLivepublish.SetNoticeRsp) {
                        Logger.d(TAG, "setRoomNotice onDataLoaded $result")
                        if (result.base.code != 0) {
                            val message = result.base.message
                            if (TextUtils.isEmpty(message)) {
                                ToastUtil.showTextToast(result.base.tip)
                            } else {
                                val act = ActivityTracker.getTopActivity()
                                if (act == null) {
                                    return
                                }
                                val iOrderPunish = ServiceLocator.get(IOrderPunish::class.java)
                                if (iOrderPunish == null) {
                                    return
                                }
                                iOrderPunish.showNoticeDialogWithDefaults("", message, act)
                            }
                        } else {
                            ToastUtil.showToast(R.string.room_notice_commit_review)
                            ZeusRoom.apply {
                                // The notice is changed in place, so setting the same object again
                                // is what notifies observers; if the cache is null, the first line
                                // is skipped and null is set.
                                liveStreamInfoLive.value?.notice = newNotice
                                liveStreamInfoLive.setValue(liveStreamInfoLive.value)
                            }
                        }
                    }
                })
        }
    }

    fun setRoomStatus(lock: Boolean) {
        // Sends the lock state with no callback, so the user gets no feedback on success or
        // failure.
        ZeusRoomRepo.updateRoomStatus(lock, ZeusSession.currentSession())
    }

    /**
     * Only local flags: changing them calls no SDK or repo method.
     */
    private var soundOn = true
    var autoUpMic = false
        private set

    fun getShowMoreOptionFlow() = showMoreDialogFlow

    fun isSoundOn() = soundOn

    fun setSoundOn(on: Boolean) {
        soundOn = on
    }

    fun setAutoUpMic(auto: Boolean) {
        autoUpMic = auto
    }

    fun updateRoomInfo(newTitle: String, oldTitle: String, cover: String) = setTitle(newTitle, oldTitle, cover)

    fun updateRoomNotice(notice: String) = setNotice(notice)

    /** Unlocks the room (no password). */
    fun unlockRoom() {
        // Like clearTitle, code 0 shows the success toast and everything else shows the failure
        // toast.
        ZeusRoomRepo.updateRoomStatus(false, ZeusSession.currentSession(), callback = object : ILiveCallback<Lpfm2ClientChannel.UnlockRoomRsp> {
            override fun onDataNotAvailable(errno: Int, desc: String) = ToastUtil.showToast(R.string.unlock_room_failed)

            override fun onDataLoaded(result: Lpfm2ClientChannel.UnlockRoomRsp) =
                ToastUtil.showToast(if (result.base.code == 0) R.string.unlock_room_succeed else R.string.unlock_room_failed)
        })
    }

    /** The user tapped their own seat: the more sheet with their seat's options. */
    fun showSelfOptions() = showMoreDialog()

    fun showMoreDialog() {
        // The launch is tied to viewModelScope, so it is cancelled once the ViewModel is cleared;
        // emit suspends until current collectors have taken the value.
        viewModelScope.launch {
            mutableFlow.emit(true)
        }
    }
}
