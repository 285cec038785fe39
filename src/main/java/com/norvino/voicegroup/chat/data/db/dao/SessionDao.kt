/*
 * Gives Room access to the Session table: insert or replace, update, delete by channel, and reads
 * of all sessions, of one session by channel, and of a Flow of sessions each paired with its last
 * message.
 */
package com.norvino.voicegroup.chat.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import model.Session2
import relation.SessionWithLastMsg

@Dao
abstract class SessionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSession(session: Session2)

    @Query("DELETE FROM Session where sessionChannel IN (:channelIds)")
    abstract fun deleteSessions(channelIds: ArrayList<String>)

    /**
     * Room runs this query again and emits a new list whenever the tables it reads change.
     */
    @Query("SELECT * FROM Session")
    @Transaction
    abstract fun getSessionsWithLastMsgFlow(): Flow<List<SessionWithLastMsg>>

    @Query("SELECT * FROM Session")
    abstract fun getAllSessions(): List<Session2>

    @Query("SELECT * FROM Session WHERE sessionChannel = :channelId")
    abstract fun getSessionByChannelId(channelId:String):Session2?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateSession(session: Session2)
}
