package com.duowan.voice.zeus.manager

import account.AccountManager
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom

/** The user's own mic on their seat. */
object ZeusMicManager {
    /** Publishes what the seat sends ([mediaType] as the seat grid reads it: 0 both, 1 audio, 2 video, 3 nothing). */
    fun openMic(mediaType: Int) = ZeusHelper.dispatchMediaType(
        when (mediaType) {
            0 -> Lpfm2ClientLiveroom.MT_AV
            1 -> Lpfm2ClientLiveroom.MT_AUD
            2 -> Lpfm2ClientLiveroom.MT_VIDEO
            else -> Lpfm2ClientLiveroom.MT_NONE
        }
    )

    /** Reads the user's mic state again from the room's seats. */
    fun refreshMicState() {
        ZeusRoom.roomInfo.value?.let { ZeusStreamManager.setupRoomInfo(it, AccountManager.getMyUid()) }
    }
}
