package com.duowan.voice.zeus.thunder

import account.AccountManager
import com.duowan.voice.zeus.ZeusRoom
import tv.athena.livesdk.LiveSdk

/** The live SDK's user and room exit. */
object LiveSdkManager {
    fun getCurrentUid(): Long = AccountManager.getUid()

    /** Leaves the channel [sid] on the server; an anchor leaving the live of their own channel ends it first. */
    fun leaveRoom(sid: Long) {
        if (sid == 0L) return
        ZeusRoom.getRoomInfo()?.takeIf { it.ownerInfo?.uid == getCurrentUid() && it.baseInfo?.uid == getCurrentUid() }
            ?.let { LiveSdk.repo().endLive(sid, it.baseInfo.title, null) }
        LiveSdk.repo().exitChannel(sid.toString(), "", null)
    }
}
