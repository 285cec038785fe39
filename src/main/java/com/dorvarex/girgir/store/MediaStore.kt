package com.dorvarex.girgir.store

class MediaStore : IMediaStore {
    @Volatile
    override var roomSid = 0L
        private set

    override fun dispatchEnterRoom(sid: Long) {
        roomSid = sid
    }

    override fun dispatchLeaveRoom() {
        roomSid = 0L
    }
}
