package com.duowan.voice.room.operate

import account.AccountManager
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.repo.ZeusRoomRepo
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import org.json.JSONObject
import com.duowan.voice.zeus.ZeusSession
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.dorvarex.girgir.framework.util.ToastUtil
import com.duowan.voice.videochat.R
import event.StrBroadcastEvent
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk
import tv.athena.service.api.ISubscribeGroupTypeCallback
import tv.athena.service.api.ServiceFailResult
import tv.athena.service.api.hide.IService

/**
 * The room the user is in: after a join it follows the room's pushes (its info and seats) and keeps
 * ZeusRoom up to date; a failed join or an operation's result is told to whoever waits for it.
 */
object RoomConsole {
    private const val TAG = "RoomConsole"

    /** The uid whose join failed (the host leaves the room page on it). */
    val joinFailedUid = SafeLiveData<Long>()

    private var operateCallback: ((Boolean) -> Unit)? = null
    private var subscribedSid = 0L

    fun markJoinState(uid: Long, failed: Boolean) {
        Logger.info(TAG, "markJoinState uid=$uid failed=$failed")
        if (failed) joinFailedUid.safeSetValue(uid)
    }

    /** Follows room [roomId] (its sid) and loads its info and managers. */
    fun updateRoom(roomId: Int, refresh: Boolean) {
        val sid = roomId.toLong()
        Logger.info(TAG, "updateRoom $sid refresh=$refresh")
        if (subscribedSid != sid) {
            unsubscribe()
            subscribedSid = sid
            Sly.subscribe(this)
            ServiceLocator.get(IService::class.java)?.subscribeStrBroadcast(setOf(sid.toString()), Subscribe)
        }
        refresh(sid)
    }

    fun refresh(sid: Long = ZeusSession.sid) {
        LiveSdk.repo().getLiveRoomInfo(sid, object : ILiveCallback<Lpfm2ClientLiveroom.GetLiveRoomInfoResp> {
            override fun onDataLoaded(result: Lpfm2ClientLiveroom.GetLiveRoomInfoResp) {
                if (sid == ZeusSession.sid) ZeusRoom.updateRoomInfo(result.info)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) = Logger.info(TAG, "getLiveRoomInfo $errno $desc")
        })
        LiveSdk.repo().getChannelUserByRole(sid, object : ILiveCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp> {
            override fun onDataLoaded(result: Lpfm2ClientChannel.GetChannelUserByRoleResp) {
                if (sid == ZeusSession.sid) ZeusRoom.updateManagers(result.users.toList())
            }

            override fun onDataNotAvailable(errno: Int, desc: String) = Logger.info(TAG, "getChannelUserByRole $errno $desc")
        })
    }

    /** [callback] is told the result of the next seat or mic operation. */
    fun setOperateCallback(callback: (Boolean) -> Unit) {
        operateCallback = callback
    }

    /** Opens or closes the user's own mic: their seat sends audio or not, its video as it was; the result goes to the operate callback. */
    fun switchMic(open: Boolean) {
        val type = mediaType(ZeusHelper.isUserVideoOn(AccountManager.getUid()), open)
        LiveSdk.repo().updateMediaType(ZeusSession.sid, type, AccountManager.getUid(), object : ILiveCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp> {
            override fun onDataLoaded(result: Lpfm2ClientInterconnect.UpdateMediaTypeResp) = onOperateResult(result.baseResp.code == 0)

            override fun onDataNotAvailable(errno: Int, desc: String) = onOperateResult(false)
        })
    }

    /** Asks for a seat ([position], or the first free one when 0); the user is applying until the answer. */
    fun applyLink(from: String = "", position: Int = 0) {
        ZeusRoom.isApplyingLD().safeSetValue(true)
        val layout = if (position > 0) intArrayOf(position) else intArrayOf()
        LiveSdk.repo().startInterconnect(ZeusSession.sid, ZeusRoom.businessType.value, layout, 0, from, object : ILiveCallback<Lpfm2ClientInterconnect.StartInterconnectResp> {
            override fun onDataLoaded(result: Lpfm2ClientInterconnect.StartInterconnectResp) = onLinkResult(result.baseResp.code == 0)

            override fun onDataNotAvailable(errno: Int, desc: String) = onLinkResult(false)
        })
    }

    private fun onLinkResult(success: Boolean) {
        ZeusRoom.isApplyingLD().safeSetValue(false)
        if (!success) ToastUtil.showToast(R.string.link_apply_failed)
        onOperateResult(success)
    }

    /** Takes seat [position]. */
    fun upMic(position: Int) = applyLink("", position)

    /** Changes the room's mode ([refresh]: read the room again after). */
    fun changeLiveBzType(liveBzType: Int, refresh: Boolean) {
        LiveSdk.repo().changeLiveRoomType(ZeusSession.sid, 0, Lpfm2ClientLiveroom.MT_AUD, 0, liveBzType, "", object : ILiveCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp> {
            override fun onDataLoaded(result: Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp) {
                if (refresh) refresh()
                onOperateResult(result.baseResp.code == 0)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) {
                ToastUtil.showTextToast(desc)
                onOperateResult(false)
            }
        })
    }

    /** Sets how members join the mic: 2 at once (quick join), 1 by applying. */
    fun changeMicMode(mode: Int) {
        val extend = JSONObject().put("bzClientExtend", JSONObject().put("isAutoAcceptLinkMic", mode == 2).toString()).toString()
        ZeusRoomRepo.updateExtend(ZeusSession.sid.toString(), extend)
    }

    /** The seat's media type that sends [video] and [audio] as asked. */
    private fun mediaType(video: Boolean, audio: Boolean) = when {
        video && audio -> Lpfm2ClientLiveroom.MT_AV
        video -> Lpfm2ClientLiveroom.MT_VIDEO
        audio -> Lpfm2ClientLiveroom.MT_AUD
        else -> Lpfm2ClientLiveroom.MT_NONE
    }

    /** Turns the user's camera on or off: their seat sends video or not. */
    fun switchCamera() {
        val video = !ZeusHelper.isUserVideoOn(AccountManager.getUid())
        val type = mediaType(video, ZeusHelper.isUserMicOn(AccountManager.getUid()))
        LiveSdk.repo().updateMediaType(ZeusSession.sid, type, AccountManager.getUid(), object : ILiveCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp> {
            override fun onDataLoaded(result: Lpfm2ClientInterconnect.UpdateMediaTypeResp) = onOperateResult(result.baseResp.code == 0)

            override fun onDataNotAvailable(errno: Int, desc: String) = onOperateResult(false)
        })
    }

    /** Leaves the user's seat ([targetUid]'s, by a manager). */
    fun downMic(targetUid: Long = AccountManager.getUid()) {
        LiveSdk.repo().closeInterconnect(ZeusSession.sid, targetUid, ZeusRoom.businessType.value, "", object : ILiveCallback<Lpfm2ClientInterconnect.CloseInterconnectResp> {
            override fun onDataLoaded(result: Lpfm2ClientInterconnect.CloseInterconnectResp) = onOperateResult(result.baseResp.code == 0)

            override fun onDataNotAvailable(errno: Int, desc: String) = onOperateResult(false)
        })
    }

    /** The user took a seat: the apply is over. */
    fun onSelfTakeMic(mediaType: Int, audioControlStatus: Int) {
        Logger.info(TAG, "onSelfTakeMic mediaType=$mediaType audioControlStatus=$audioControlStatus")
        ZeusRoom.isApplyingLD().safeSetValue(false)
    }

    fun refuseInvite(invite: Lpfm2ClientInterconnect.LinkInvite, auto: Boolean = false) = replyInvite(invite, false, auto)

    /** Answers a seat invitation; agreeing seats the user. */
    fun replyInvite(invite: Lpfm2ClientInterconnect.LinkInvite, agree: Boolean, auto: Boolean) {
        LiveSdk.repo().replyInviteInterconnect(ZeusSession.sid, agree, invite.inviteUser, invite.bizType, invite.screenLayout, invite.mediaType, auto,
            callback = object : ILiveCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp> {
                override fun onDataLoaded(result: Lpfm2ClientInterconnect.ReplyInviteInterconnectResp) = onOperateResult(result.baseResp.code == 0)

                override fun onDataNotAvailable(errno: Int, desc: String) = onOperateResult(false)
            })
    }

    /** [uid] leaves the room ([closed]: the channel was closed): the room page closes. */
    fun leaveRoom(uid: Long, closed: Boolean) {
        Logger.info(TAG, "leaveRoom $uid closed=$closed")
        ZeusRoom.getActivity()?.finish()
    }

    /** [uid] closes the room page ([closed]: without going live). */
    fun closeRoom(uid: Long, closed: Boolean) = leaveRoom(uid, closed)

    fun onOperateResult(success: Boolean) {
        operateCallback?.also { operateCallback = null }?.invoke(success)
    }

    /** Leaves the followed room's pushes. */
    fun unsubscribe() {
        if (subscribedSid == 0L) return
        ServiceLocator.get(IService::class.java)?.unSubscribeStrBroadcast(setOf(subscribedSid.toString()), Subscribe)
        Sly.unsubscribe(this)
        subscribedSid = 0L
    }

    @MessageBinding
    fun onBroadcast(event: StrBroadcastEvent) {
        if (event.topic != ZeusSession.sid.toString()) return
        when (event.functionName) {
            "liveRoomInfoBroadcast" -> ZeusRoom.updateRoomInfo(Lpfm2ClientLiveroom.GetLiveRoomInfoResp.parseFrom(event.data).info)
        }
    }

    private object Subscribe : ISubscribeGroupTypeCallback {
        override fun onSuccess(context: String, seq: Long) {}

        override fun onFail(result: ServiceFailResult, e: Exception?) = Logger.info(TAG, "subscribe failed $result")
    }
}
