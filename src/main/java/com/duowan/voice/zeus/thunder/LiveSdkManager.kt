package com.duowan.voice.zeus.thunder

import account.AccountManager
import tv.athena.livesdk.LiveSdk

/** The live SDK's user and room exit. */
object LiveSdkManager {
    fun getCurrentUid(): Long = AccountManager.getUid()

    /** Leaves the channel [sid] on the server. */
    fun leaveRoom(sid: Long) {
        if (sid != 0L) LiveSdk.repo().exitChannel(sid.toString(), "", null)
    }
}
