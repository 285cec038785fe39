package relation

import androidx.room.Embedded
import androidx.room.Relation
import model.Message2
import model.Session2

/** A session with its channel's messages; [lastMsg] is the latest by insertTime. */
data class SessionWithLastMsg(
    @Embedded val session: Session2,
    @Relation(parentColumn = "sessionChannel", entityColumn = "channelId") val msgs: List<Message2>
) {
    val lastMsg: Message2?
        get() = msgs.maxByOrNull { it.insertTime }
}
