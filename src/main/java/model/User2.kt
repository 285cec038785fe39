package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group chat member in the local store (table User). The columns keep this order:
 * EncodeSupportSQLiteStatement encodes bind positions 2 ([account]) and 7 ([inviterAccount]).
 */
@Entity(tableName = "User")
data class User2(
    @PrimaryKey var uid: Long = 0L,
    var account: String = "",
    var nickName: String = "",
    var avatarUrl: String = "",
    var gender: Int = 0,
    var role: Int = 0,
    var inviterAccount: String = ""
)
