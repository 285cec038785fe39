/*
 * Joins the current session's channel through the live SDK and turns the result into room state,
 * toasts and punishment notices. joinRoom waits for LiveSdkService.joinChannel. A Success goes to
 * handleJoinResponse, which branches on the server's business code. A Failure goes to
 * onJoinRoomFailed. Both paths send password problems to handlePasswordProcess, and many rejection
 * branches mark the current uid's join state with RoomConsole.markJoinState(uid, true).
 */
package com.duowan.voice.room.operate

import android.text.TextUtils
import com.duowan.voice.room.RoomStatReporter
import com.duowan.voice.room.entity.EnterRoomRequirementsBz
import com.duowan.voice.room.roomlink.AutoInviteService
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.duowan.voice.zeus.manager.LiveSdkService
import com.duowan.voice.zeus.repo.ZeusAllRepository
import account.AccountManager
import logging.Logger
import servicelocator.ServiceLocator
import deviceid.DeviceIdGenerator
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.hiido.api.IReportCode
import com.dorvarex.girgir.hiido.api.ReportCodeURI
import com.dorvarex.girgir.orderreview.PunishNoticeEvent
import com.dorvarex.girgir.store.IMediaStore
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tv.athena.core.sly.Sly
import tv.athena.live.component.business.channel.repository.ChannelModelHelper
import tv.athena.livesdk.Ko

object OpJoinRoom {

    @JvmField
    val autoInviteService = lazy { AutoInviteService() }

    fun getAutoInviteService(): AutoInviteService = autoInviteService.value

   /**
    * Suspends, so it must be called from a coroutine; the sid read here is used for the request,
    * while handleJoinResponse reads ZeusSession.getSid() again.
    */
   suspend  fun joinRoom(password: String?) {
        val sid = ZeusSession.getSid()
        Logger.i("Zeus", "joinRoom sid=$sid")
        val jobEnterRoom = LiveSdkService.joinChannel(
            password,  sid, AccountManager.getUid(), DeviceIdGenerator().generate(), ZeusRoom.getBusinessType())

        when (jobEnterRoom) {
            is Ko.Success -> {
                handleJoinResponse(password, jobEnterRoom.value)
                // The notice is fetched after every Success result, even when the business code
                // inside it is a rejection.
                ChannelModelHelper.getNotice()
            }
            is Ko.Failure -> {
                onJoinRoomFailed(password, jobEnterRoom.errorCode, jobEnterRoom.errorMessage)
            }
        }
    }

    fun handleJoinResponse(password: String?, joinResp: Lpfm2ClientChannel.JoinRoomResp) {
        // Only 0 means the join succeeded; every other code is handled by its branch, and the
        // report at the end runs for all codes.
        val code = joinResp.baseResp.code
        Logger.i("Zeus", "joinRoom code:$code resp:${joinResp.channelInfo}")
        when (code) {
            0 -> {
                val roomId = joinResp.channelInfo.roomId.toInt()
                RoomStatReporter.reportJoinRoom(ZeusRoom.roomFrom, code, "0", roomId, ZeusSession.getSid(), ZeusRoom.reportExtra)
                RoomConsole.updateRoom(roomId, false)
                // Joining succeeded, so any pending auto-invite is cancelled before linkStatus
                // becomes LIVING.
                getAutoInviteService().cancel()
                ZeusRoom.linkStatus.value = LinkStatus.LIVING
                ZeusAllRepository.saveSid(ZeusSession.getSid().toString())
                ServiceLocator.get(IMediaStore::class.java)?.dispatchEnterRoom(ZeusSession.getSid().toLong())
            }
            15016 -> {
                handlePasswordProcess(password)
            }
            15017 ->{
                // A null reason becomes "" and falls to the else branch, which then shows the
                // generic join-error toast instead of a punish notice.
                val blockReason = joinResp.blockReason ?: ""
                when (blockReason) {
                    "1" -> {
                        // 代表被封禁，禁止进房
                        ToastUtil.show(R.string.room_sblock_toast)
                        RoomConsole.markJoinState(AccountManager.getUid(), true)
                    }
                    "2" -> {
                        // Reason "2" only records the uid from the response and, unlike the other
                        // block reasons, does not mark the join state.
                        ZeusRoom.blockUid.value = joinResp.uid
                    }
                    else -> {
                        RoomConsole.markJoinState(AccountManager.getUid(), true)
                        if (!blockReason.isNullOrEmpty()) {
                            Sly.sendMessage(PunishNoticeEvent("", blockReason))
                        } else {
                            ToastUtil.show(R.string.join_room_error)
                        }
                    }
                }
            }
            100 -> {
                RoomConsole.markJoinState(AccountManager.getUid(), true)
                val json = joinResp.extra
                // extra is parsed as EnterRoomRequirementsBz JSON; if parsing gives null, the
                // title is empty and the content falls back to the generic join-error text.
                val enterRoomRequirements = JsonUtil.parse(json, EnterRoomRequirementsBz::class.java)
                val title = enterRoomRequirements?.title ?: ""
                val content = enterRoomRequirements?.content ?: DrawableUtil.getString(R.string.join_room_error)
                Sly.sendMessage(PunishNoticeEvent(title, content))
            }
            15053, 15054 -> {
                RoomConsole.markJoinState(AccountManager.getUid(), true)
                Sly.sendMessage(PunishNoticeEvent("", joinResp.baseResp.showMessage))
            }
            else -> {
                // Codes with no branch only publish the server message to roomNotifyText, without
                // marking the join state.
                ZeusRoom.roomNotifyText.value = joinResp.baseResp.message
            }
        }
        // Success is reported as "1000", not "0"; any other code is reported as its own number, so
        // 15016 becomes "15016".
        ServiceLocator.get(IReportCode::class.java)?.report(
            ReportCodeURI.JOIN_ROOM_AUDIENCE, if (code == 0) "1000" else code.toString())
    }

    /**
     * A non-empty password means the one supplied was rejected, so the user sees a wrong-password
     * toast. A null or empty password means the room needs one, so the UI is asked for it through
     * needPasswordFlow.
     */
    fun handlePasswordProcess(password: String?) {
        if (!TextUtils.isEmpty(password)) {
            ToastUtil.show(DrawableUtil.getString(R.string.room_password_wrong))
            RoomConsole.markJoinState(AccountManager.getUid(), true)
        } else {
            // emit suspends and this function does not, so the emission is launched in GlobalScope
            // and may run after this function returns.
            GlobalScope.launch {
                ZeusRoom.needPasswordFlow.emit(true)
            }

        }
    }

    fun onJoinRoomFailed(password: String?, errorCode: Int, desc: String?) {
        Logger.i("Zeus", "joinRoom channel failed. errorCode = $errorCode, desc = $desc")
        when (errorCode) {
            // SDK errors 2 and 15016 take the same password path as business code 15016.
            2, 15016 -> {
                // ZeusRoom失败,针对加密房间无密码或者密码错误
                handlePasswordProcess(password)
            }else -> {
                // Error 110004 skips the toast but still marks the join state below.
                if (errorCode != 110004) {
                    ToastUtil.show(R.string.join_room_error)
                }
                RoomConsole.markJoinState(AccountManager.getUid(), true)
            }
        }
    }
}
