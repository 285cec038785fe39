package com.duowan.voice.chat.base

import com.duowan.voice.room.operate.RoomConsole
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect

/** The user's answers in the channel. */
object ChannelLifecycleRepo {
    /** Takes the seat [invite] offers ([auto]: answered without the user). */
    fun acceptInvite(invite: Lpfm2ClientInterconnect.LinkInvite, auto: Boolean = false) = RoomConsole.replyInvite(invite, true, auto)
}
