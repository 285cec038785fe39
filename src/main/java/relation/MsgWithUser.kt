package relation

import androidx.room.Embedded
import androidx.room.Relation
import model.Message2
import model.User2

/** A group message with its sender. */
data class MsgWithUser(
    @Embedded val msg: Message2,
    @Relation(parentColumn = "senderUid", entityColumn = "uid") val user: User2?
)
