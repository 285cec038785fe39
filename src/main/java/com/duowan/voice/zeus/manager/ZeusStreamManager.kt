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
    private val handlers = ArrayList<OnStreamHandler>()

    /** Told of each seat whose user or media changed ([info] as the seat grid reads it; a freed seat keeps its last user, micStatus 0). */
    interface OnStreamHandler {
        fun onChanged(streamType: Int, position: Int, isStart: Boolean, info: Lpfm2ClientLiveroom.MicInfo)
    }

    fun addStreamHandler(handler: OnStreamHandler) { if (handler !in handlers) handlers.add(handler) }

    fun removeStreamHandler(handler: OnStreamHandler) { handlers.remove(handler) }

    fun setupRoomInfo(info: Lpfm2ClientLiveroom.LiveRoomInfo, uid: Long) {
        val old = ZeusRoom.micInfos().associateBy { it.position.index }
        ZeusRoom.micStreamInfos = info.micStreamInfos.toMutableList()
        val changed = ZeusRoom.micInfos().filter { new ->
            val before = old[new.position.index]
            before?.user?.uid != new.user?.uid || before?.mediaType != new.mediaType || before?.audioControlStatus != new.audioControlStatus
        }
        if (changed.isNotEmpty()) {
            ZeusRoom.seatsChange.safeSetValue(changed.map { it.position.index }.toIntArray())
            ZeusRoom.seatUpdate.tryEmit(Unit)
            changed.forEach { new ->
                val seat = if (new.user == null) old[new.position.index]?.apply { micStatus = 0 } ?: new else new
                handlers.toList().forEach { it.onChanged(seat.mediaType, new.position.index, true, seat) }
            }
        }
        val self = info.micStreamInfos.firstOrNull { it.micStatus == 1 && it.user?.uid == AccountManager.getMyUid() }
        val muted = self?.audioStatus == 1 || self?.hadSilencedMic == 1
        Logger.info(TAG, "setupRoomInfo uid=$uid seat=${self?.seat?.position} mediaType=${self?.mediaType} muted=$muted")
        ZeusRoom.micEnabled.safeSetValue(self != null)
        ZeusRoom.micMuted.safeSetValue(muted)
        val mediaType = self?.mediaType ?: Lpfm2ClientLiveroom.MT_NONE
        ZeusHelper.dispatchMediaType(when {
            !muted -> mediaType
            mediaType == Lpfm2ClientLiveroom.MT_AUD -> Lpfm2ClientLiveroom.MT_NONE
            mediaType == Lpfm2ClientLiveroom.MT_AV -> Lpfm2ClientLiveroom.MT_VIDEO
            else -> mediaType
        })
    }
}
