package com.duowan.voice.zeus.manager

import com.thunder.livesdk.ThunderEngine

/** The media engine that the room's video areas draw with, until the room is left. */
class AreaViewModel {
    var engine: ThunderEngine? = null
        private set

    fun bindEngine(engine: ThunderEngine?) {
        this.engine = engine
    }

    /** Stops drawing [uid]'s video in room [sid]. */
    fun clearRemoteVideo(sid: String, uid: String) {
        engine?.stopRemoteVideoStream(uid, true)
    }

    fun reset() {
        engine?.stopAllRemoteVideoStreams(true)
    }
}
