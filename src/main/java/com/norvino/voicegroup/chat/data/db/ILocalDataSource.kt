/*
 * Declares the group chat's local store operations on messages, sessions and users. Each call
 * takes the account's uid, so an implementation can pick that account's own database. The paged
 * message list and the session list come back as Flows that a collector observes; every other call
 * returns its result directly.
 */
package com.norvino.voicegroup.chat.data.db

import androidx.paging.PagingData
import com.norvino.voicegroup.chat.data.entity.MsgType
import kotlinx.coroutines.flow.Flow
import model.Message2
import model.Session2
import model.User2
import relation.MsgWithUser
import relation.SessionWithLastMsg

/** The group chat's local store; every call names the account ([uid]) whose database it uses. */
interface ILocalDataSource {
    /**
     * Returns paging data, so the caller collects it and receives pages as they load.
     */
    fun getMsgsWithUserByChannelId(channelId: String, uid: Long): Flow<PagingData<MsgWithUser>>
    fun deleteMsgByUuid(uuid: String, uid: Long)
    fun deleteMsgByIds(ids: ArrayList<String>, uid: Long)
    fun findReportMsgFromUuidBefore(channelId: String, msgId: Long, sendUId: Long, uid: Long): List<Message2>
    fun findReportMsgFromUuidLast(channelId: String, msgId: Long, sendUId: Long, uid: Long): List<Message2>
    fun getAllSessions(uid: Long): List<Session2>
    fun deleteSessions(ids: ArrayList<String>, uid: Long)
    fun getAllMsgByType(uid: Long, type: MsgType): List<Message2>
    fun getSessionByChannelId(channelId: String, uid: Long): Session2?
    fun getUserByUid(targetUid: Long, uid: Long): User2?
    fun getMsgById(uid: Long, msgId: Long): Message2?
    fun getSessionsWithLastMsgFlow(uid: Long): Flow<List<SessionWithLastMsg>>
    /**
     * Returns one Long per inserted message.
     */
    fun insertMsgs(msgs: ArrayList<Message2>, uid: Long): List<Long>
    fun lastMsg(channelId: String, uid: Long): Message2?
    fun insertAndUpDataUsers(users: ArrayList<User2>, uid: Long)
    fun insertNewMsg(msg: Message2, uid: Long): Long
    fun insertNewSession(session: Session2, uid: Long)
    fun upDataMsg(msg: Message2, uid: Long)
    fun upDataSession(session: Session2, uid: Long)
}
