// Stand-in for the live SDK's public-chat API (not available): a message's send result.
package tv.athena.live.api.channel

interface ChatRoomCallback {
    fun onResult(success: Boolean)
}
