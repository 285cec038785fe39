package room

/** A room of the room list: its channel sid, title, cover and how many are in it. */
class RoomData(val sid: Long, val title: String, val coverUrl: String, val onlineCount: Int)
