package chatfrom

import com.dorvarex.girgir.im.ChatFrom

/** The ChatFrom that a chat-from value (as an intent carries it) names. */
object ChatFromConverter {
    /** Throws NoSuchElementException for a value that names no ChatFrom. */
    @JvmStatic
    fun fromValue(value: Int): ChatFrom = ChatFrom.values().first { it.value == value }
}
