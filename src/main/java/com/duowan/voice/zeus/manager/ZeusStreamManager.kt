package com.duowan.voice.zeus.manager

import account.AccountManager
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import log.Logger

/**
 * Follows the room's seats: keeps ZeusRoom's mic list and the user's own mic state, and has the media
 * engine publish what the user's seat sends (nothing when off the seats; no audio while muted).
 */
object ZeusStreamManager {
    private const val TAG = "ZeusStreamManager"

    fun setupRoomInfo(info: Lpfm2ClientLiveroom.LiveRoomInfo, uid: Long) {
        ZeusRoom.micStreamInfos = info.micStreamInfos.toMutableList()
        val self = info.micStreamInfos.firstOrNull { it.micStatus == 1 && it.user?.uid == AccountManager.getMyUid() }
        val muted = self?.audioStatus == 1 || self?.hadSilencedMic == 1
        Logger.info(TAG, "setupRoomInfo uid=$uid seat=${self?.seat?.position} mediaType=${self?.mediaType} muted=$muted")
        ZeusRoom.micEnabled.safeSetValue(self != null)
        ZeusRoom.micMuted.safeSetValue(muted)
        val mediaType = self?.mediaType ?: Lpfm2ClientLiveroom.MT_NONE
        ZeusHelper.dispatchMediaType(if (muted && mediaType == Lpfm2ClientLiveroom.MT_AUD) Lpfm2ClientLiveroom.MT_NONE else mediaType)
    }
}
