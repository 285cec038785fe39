/*
 * Keeps the current room id and the 1v1 link status in volatile fields, so a read from any thread
 * sees the latest dispatch.
 */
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

    /** The 1v1 call's LinkStatus ordinal, -1 before any call. */
    @Volatile
    var linkStatus1v1 = -1
        private set

    override fun dispatch1v1LinkStatus(status: Int) {
        linkStatus1v1 = status
    }
}
