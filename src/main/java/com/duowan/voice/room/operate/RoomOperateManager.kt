package com.duowan.voice.room.operate

import com.duowan.voice.zeus.ZeusRoom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import event.ChatEvent
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/** Hands the user's seat invitations (pushed to them alone) to the room. */
object RoomOperateManager {
    fun init() = Sly.subscribe(this)

    @MessageBinding
    fun onUnicast(event: ChatEvent) {
        if (event.serviceName == "lpfm2Interconnect" && event.functionName == "linkInviteUnicast") {
            ZeusRoom.linkInviteLD().safeSetValue(Lpfm2ClientInterconnect.LinkInvite.parseFrom(event.data))
        }
    }
}
