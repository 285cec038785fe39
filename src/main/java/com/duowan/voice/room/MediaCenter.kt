package com.duowan.voice.room

import android.content.Context
import com.duowan.voice.videochat.api.IMediaCenter

/** Room entry: opens the voice room page for the room. */
class MediaCenter : IMediaCenter {
    override fun enterRoom(context: Context, from: String, sid: Long, isAutoJoin: Boolean) =
        VoiceRoomActivity.start(context, from, sid)
}
