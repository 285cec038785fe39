package com.duowan.voice.zeus.manager

import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.ThunderManager
import com.google.protobuf.nano.MessageNano
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import tv.athena.livesdk.Ko
import tv.athena.livesdk.LiveSdk
import tv.athena.livesdk.repo.HeartBeatRepo

/** The room's channel calls over the live SDK. */
object LiveSdkService {
    val instance get() = this

    /** Leaves room [sid] (its media and heart beat); [callback] gets 0. */
    fun leaveRoom(sid: Long, uid: Long, businessType: Int, extend: String, callback: (Int) -> Unit) {
        com.duowan.voice.zeus.ThunderManager.leaveRoom(sid)
        HeartBeatRepo.stopLiveHeartBeat()
        callback(0)
    }


    /** Enters channel [sid] as [uid]; the answer comes back as a JoinRoomResp whatever its code. */
    suspend fun joinChannel(password: String?, sid: Long, uid: Long, deviceId: String, type: BusinessType): Ko<Lpfm2ClientChannel.JoinRoomResp> {
        val extend = "{\"deviceId\":\"$deviceId\",\"liveBzType\":${type.value}}"
        return when (val ko = LiveSdk.repo().enterChannel(sid.toString(), password.orEmpty(), "", true, extend)) {
            is Ko.Success -> Ko.Success(Lpfm2ClientChannel.JoinRoomResp.parseFrom(MessageNano.toByteArray(ko.value)).apply { this.uid = uid })
            is Ko.Failure -> ko
        }
    }

    /** Stops sending the user's video and its preview. */
    fun stopLocalVideo() {
        ThunderManager.engine?.stopLocalVideoStream(true)
        ThunderManager.stopPreview()
    }
}
