package com.duowan.voice.room.exitminimize

/** A room the server asked the app to leave quickly (kept until the room is reset). */
object GlobalRoomManager {
    @Volatile
    var fastServerExitRoom = 0L

    fun clearFastServerExitRoom() {
        fastServerExitRoom = 0L
    }
}
