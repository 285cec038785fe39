package com.duowan.voice.zeus

import androidx.lifecycle.LiveData
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom

// ZeusRoom's members under the names other callers use (Kotlin properties whose getters would clash with
// ZeusRoom's own functions).

val ZeusRoom.micStreamInfoList get() = getMicStreamInfoList()

val ZeusRoom.managerRoleIds get() = getManagerRoleIds()

val ZeusRoom.channelInfosLive get() = channelInfos

val Lpfm2ClientChannel.ChannelRoleInfo.loginUserInfo get() = user

/** The room's owner, as the room info names it. */
val LiveData<Lpfm2ClientLiveroom.LiveRoomInfo>.user get() = value?.channelInfo?.owner

val LiveData<Lpfm2ClientLiveroom.LiveRoomInfo>.ownerInfo get() = value?.ownerInfo
