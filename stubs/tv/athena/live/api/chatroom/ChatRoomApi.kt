// Stand-in for the live SDK's public-chat API (not available): the interface the room code looks up.
package tv.athena.live.api.chatroom

import tv.athena.live.api.channel.ChatRoomCallback

interface ChatRoomApi {
    fun sendMessageToSelf(msgType: Int, uid: Long, message: String, extend: HashMap<String, String>?, data: Any?, callback: ChatRoomCallback?)

    fun onClear()
}
