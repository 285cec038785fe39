package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group chat session (one per channel) in the local store (table Session). EncodeSupportSQLiteStatement
 * encodes bind position 2, [account].
 */
@Entity(tableName = "Session")
data class Session2(
    @PrimaryKey var sessionChannel: String = "",
    var account: String = "",
    var groupId: String = "",
    var groupName: String = "",
    var unreadCount: Int = 0,
    var updateTime: Long = 0L
)
