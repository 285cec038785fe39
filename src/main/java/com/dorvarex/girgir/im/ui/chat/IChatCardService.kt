package com.dorvarex.girgir.im.ui.chat

/** The chat cards: the card the user holds for a chat. */
interface IChatCardService {
    class ChatCard(val status: Int, val expireTime: Long)

    class ChatCardResult(val chatCard: ChatCard?)

    /** The card for the chat with [uid]; status 2 is a card in use. */
    suspend fun getChatCard(uid: String): ChatCardResult?
}
