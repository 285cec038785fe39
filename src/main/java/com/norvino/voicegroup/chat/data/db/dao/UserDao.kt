/*
 * Gives Room access to the User table; REPLACE on insert makes saving a known uid overwrite that
 * user, so one call does both insert and update.
 */
package com.norvino.voicegroup.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import model.User2

@Dao
abstract class UserDao{
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAndUpdateUsers(users: List<User2>)

    @Query("Select * from User WHERE uid = :id")
    abstract fun getUserByUid(id: Long): User2?
}
