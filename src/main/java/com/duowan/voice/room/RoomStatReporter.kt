/*
 * Sends one IHiido event per room join, with the label and fields chosen by the caller.
 */
package com.duowan.voice.room

import com.dorvarex.girgir.hiido.api.IHiido
import com.duowan.voice.videochat.api.RoomFrom
import service.ServiceLocator

/** The room's statistics events. */
object RoomStatReporter {
    private const val EVENT_JOIN_ROOM = "20701"

    fun reportJoinRoom(from: RoomFrom, code: Int, label: String, roomId: Int, sid: Long, extra: String) {
        // Numbers are sent as decimal strings, in the order from, code, roomId, sid, extra.
        ServiceLocator.get(IHiido::class.java)?.sendEvent(EVENT_JOIN_ROOM, label,
            from.value, code.toString(), roomId.toString(), sid.toString(), extra)
    }
}
