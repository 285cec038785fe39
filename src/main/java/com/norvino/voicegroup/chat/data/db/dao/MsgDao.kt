/*
 * Declares the Room queries on the Msg table: inserts and updates, a paged channel history joined
 * with users, a channel's latest message, up to seven messages from one sender on either side of a
 * msgId, and deletes by channel or by uuid.
 */
package com.norvino.voicegroup.chat.data.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.norvino.voicegroup.chat.data.entity.MsgType
import model.Message2
import relation.MsgWithUser

@Dao
abstract class MsgDao{
    /**
     * REPLACE deletes any row that clashes on a key and inserts the new one, so saving a known
     * message again overwrites it. The result holds one row id per message, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMsgs(msgs: ArrayList<Message2>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMsg(msg: Message2): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateMsg(msg: Message2)

    @Query("Select * from Msg WHERE channelId= :id ORDER BY insertTime DESC")
    @Transaction
    abstract fun getMsgsPagingByChannelId(id: String):  PagingSource<Int, MsgWithUser>

    @Query("Select * from Msg WHERE channelId= :id ORDER BY insertTime DESC limit 1")
    abstract fun getLastMsgByChannelId(id: String):  Message2?

    @Query("Select * from Msg WHERE channelId= :channelId AND msgId < :msgId  AND senderUid = :sendUId AND (msgType == 0 OR msgType ==1) ORDER BY insertTime DESC LIMIT 7")
    abstract fun findMsgsBefore(channelId: String, msgId: Long, sendUId: Long):  List<Message2>

    /**
     * Only rows with msgType 0 or 1 and a larger msgId count, and they are still sorted newest
     * first. For msgId 100 this returns the 7 most recent such messages above 100.
     */
    @Query("Select * from Msg WHERE channelId= :channelId AND msgId > :msgId AND senderUid = :sendUId AND (msgType ==0 OR msgType == 1) ORDER BY insertTime DESC LIMIT 7")
    abstract fun findMsgsAfter(channelId: String, msgId: Long, sendUId: Long):  List<Message2>

    @Query("Delete from Msg WHERE channelId IN (:ids)")
    abstract fun deleteMsgByIds(ids: ArrayList<String>)

    @Query("Delete from Msg WHERE uuid = :uuid")
    abstract fun deleteMsgByUuid(uuid: String)

    @Query("Select * from Msg WHERE msgId=:msgId ORDER BY insertTime DESC limit 1")
    abstract fun getMsgById(msgId: Long):  Message2

    @Query("Select * from Msg WHERE msgType=:type ORDER BY insertTime DESC")
    abstract fun getMsgsByType(type: MsgType):  List<Message2>
}
