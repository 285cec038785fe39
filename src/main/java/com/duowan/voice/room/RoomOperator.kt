package com.duowan.voice.room

import com.duowan.voice.room.operate.RoomConsole

/** Reloads the room after a local operation. */
object RoomOperator {
    fun refresh() = RoomConsole.refresh()
}
