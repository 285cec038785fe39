package model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.norvino.voicegroup.chat.data.entity.MsgType

/**
 * A group chat message in the local store (table Msg), keyed by its uuid. The columns keep this
 * order: EncodeSupportSQLiteStatement encodes bind position 10, [senderAccount].
 */
@Entity(tableName = "Msg")
data class Message2(
    @PrimaryKey var uuid: String = "",
    var msgId: Long = 0L,
    var channelId: String = "",
    var senderUid: Long = 0L,
    var msgType: MsgType = MsgType.TEXT,
    var content: String = "",
    var status: Int = 0,
    var insertTime: Long = 0L,
    var extra: String = "",
    var senderAccount: String = ""
)
