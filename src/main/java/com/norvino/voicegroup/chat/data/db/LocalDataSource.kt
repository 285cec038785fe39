/*
 * Reads and writes the group chat's local store for one account at a time. Each method gets the
 * database for the given uid through GroupChatDataBase.Companion.getInstance and passes the call
 * to the message, session or user DAO, returning the DAO's result unchanged. Nothing is kept here
 * except the log tag, so the uid picks the account on every call and one instance can serve any
 * account. The other arguments go straight to the DAO. Most calls block until done, while the
 * paged messages and the session list come back as Flows.
 */
package com.norvino.voicegroup.chat.data.db

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.norvino.voicegroup.chat.data.entity.MsgType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.ufa2c_2
import log.Logger
import model.Message2
import model.Session2
import model.User2
import relation.MsgWithUser
import relation.SessionWithLastMsg

class LocalDataSource : ILocalDataSource {

    private val tag = "LocalDataSource"

    /**
     * Returns the channel's messages with their users as paged data, newest insertTime first, with
     * the Pager's flow passed through ufa2c_2.勺 before it is returned.
     */
    override fun getMsgsWithUserByChannelId(channelId: String, uid: Long): Flow<PagingData<MsgWithUser>> {
        Logger.info(tag, "getMsgsWithUserByUid $channelId")
        // With pageSize 30 and prefetchDistance 4, Paging loads the next 30 rows once the UI reads
        // within 4 items of the loaded end, for example item 26 of the first page. Placeholders
        // are off, so rows not yet loaded are not shown as nulls. The source factory runs again
        // each time the current PagingSource is invalidated, and it looks up the uid's database
        // anew each time.
        return ufa2c_2.勺(
            Pager(
                config = PagingConfig(pageSize = 30, prefetchDistance = 4, enablePlaceholders = false),
                initialKey = null,
                pagingSourceFactory = {
                    GroupChatDataBase.Companion.getInstance(uid).msgDao().getMsgsPagingByChannelId(channelId)
                }
            ).flow
        )
    }

    override fun deleteMsgByUuid(uuid: String, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).msgDao().deleteMsgByUuid(uuid)
    }

    /**
     * The ids are matched against channelId, so this removes every message in the listed channels,
     * not single messages.
     */
    override fun deleteMsgByIds(ids: ArrayList<String>, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).msgDao().deleteMsgByIds(ids)
    }

    override fun findReportMsgFromUuidBefore(channelId: String, msgId: Long, sendUId: Long, uid: Long): List<Message2> {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().findMsgsBefore(channelId, msgId, sendUId)
    }

    override fun findReportMsgFromUuidLast(channelId: String, msgId: Long, sendUId: Long, uid: Long): List<Message2> {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().findMsgsAfter(channelId, msgId, sendUId)
    }

    override fun getAllSessions(uid: Long): List<Session2> {
        return GroupChatDataBase.Companion.getInstance(uid).sessionDao().getAllSessions()
    }

    override fun deleteSessions(ids: ArrayList<String>, uid: Long) {
        return GroupChatDataBase.Companion.getInstance(uid).sessionDao().deleteSessions(ids)
    }

    override fun getAllMsgByType(uid: Long, type: MsgType): List<Message2> {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().getMsgsByType(type)
    }

    override fun getSessionByChannelId(channelId: String, uid: Long): Session2? {
        return GroupChatDataBase.Companion.getInstance(uid).sessionDao().getSessionByChannelId(channelId)
    }

    override fun getUserByUid(targetUid: Long, uid: Long): User2? {
        return GroupChatDataBase.Companion.getInstance(uid).userDao().getUserByUid(targetUid)
    }

    override fun getMsgById(uid: Long, msgId: Long): Message2? {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().getMsgById(msgId)
    }

    override fun getSessionsWithLastMsgFlow(uid: Long): Flow<List<SessionWithLastMsg>> {
        return GroupChatDataBase.Companion.getInstance(uid).sessionDao().getSessionsWithLastMsgFlow()
    }

    override fun insertMsgs(msgs: ArrayList<Message2>, uid: Long): List<Long> {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().insertMsgs(msgs)
    }

    override fun lastMsg(channelId: String, uid: Long): Message2? {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().getLastMsgByChannelId(channelId)
    }

    override fun insertAndUpDataUsers(users: ArrayList<User2>, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).userDao().insertAndUpdateUsers(users)
    }

    override fun insertNewMsg(msg: Message2, uid: Long): Long {
        return GroupChatDataBase.Companion.getInstance(uid).msgDao().insertMsg(msg)
    }

    override fun insertNewSession(session: Session2, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).sessionDao().insertSession(session)
    }

    override fun upDataMsg(msg: Message2, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).msgDao().updateMsg(msg)
    }

    override fun upDataSession(session: Session2, uid: Long) {
        GroupChatDataBase.Companion.getInstance(uid).sessionDao().updateSession(session)
    }
}
