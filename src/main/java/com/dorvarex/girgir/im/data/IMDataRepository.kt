/*
 * Keeps the private chat's messages, sessions and users in memory as state flows, and derives
 * every list, count and page the screens read from them. Messages enter through insert (from
 * sendMsg, from onNewMsg via the remote data source, and from insertHistory), and insert also
 * creates or updates the target's session. Sending and revoking go through remote. Session and Msg
 * objects are changed in place, so sessionChanges and msgChanges are bumped to make the flows that
 * combine or map on them emit again. clear and restore set aside and bring back the whole state
 * for each account.
 */
package com.dorvarex.girgir.im.data

import account.AccountManager
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.remote.IMRemoteDataSource
import com.syroren.im.Error
import com.syroren.im._internals.bridge.helper.HummerEngine
import androidx.paging.PagingData
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import log.Logger
import service.ServiceLocator
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 私聊数据：本机的消息（发出的、收到的、本地提示），按对方 uid 取；发消息经 [IMRemoteDataSource]。
 * 每个对方一个会话（有消息时建起，收到的计未读，正在私聊的除外），用户资料取自用户服务。
 */
object IMDataRepository : IMRemoteDataSource.MsgCallback {

    /**
     * Supplies local msgIds for messages that arrive without one; it starts at 0, so the first id
     * is 1.
     */
    private val nextId = AtomicLong()
    private val msgs = MutableStateFlow<List<Msg>>(emptyList())

    /** 全部消息，按时间先后 */
    val msgFlow: StateFlow<List<Msg>> get() = msgs

    /**
     * Created once with this object as its message callback and registered with HummerEngine at
     * the same time, so the remote side can report messages and revokes back here.
     */
    val remote = IMRemoteDataSource(this).also { HummerEngine.addHummerListener(it) }

    private val users = MutableStateFlow<Map<Long, User>>(emptyMap())
    private val sessions = MutableStateFlow<Map<Long, Session>>(emptyMap())

    /** 会话或用户每变一次加一（会话对象原地改，map 相等时也要告诉会话列表） */
    val sessionChanges = MutableStateFlow(0L)

    /** 消息原地改（发送状态）每次加一：列表相等时也要让聊天页重绑 */
    private val msgChanges = MutableStateFlow(0L)

    val mFreeMessageRepository = FreeMessageRepository()

    /** 可标已读的消息类型 */
    val canReadTypeArray = arrayOf(MsgType.TEXT, MsgType.AUDIO, MsgType.IMAGE, MsgType.VIDEO, MsgType.DYNAMIC_IMG)

    /** 可撤回的消息类型 */
    val canWithdrawTypeArray = arrayOf(MsgType.TEXT, MsgType.AUDIO, MsgType.IMAGE, MsgType.VIDEO)

    fun getUser(uid: Long): User? = users.value[uid]

    /**
     * Replaces any stored user with the same uid, and bumps sessionChanges because session lists
     * show user data.
     */
    fun insertUser(user: User) {
        users.value = users.value + (user.uid to user)
        sessionChanges.value++
    }

    /** 从用户服务取 [uid] 的资料（[type] 多少），存下后交给 [callback] */
    fun updateUser(uid: Long, type: IUserService.DataType, callback: IDataCallback<User>?) {
        UserRepository.getUserInfos(longArrayOf(uid), object : IDataCallback<List<GirgirUser.UserInfo>?> {
            override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) {
                // A null or empty answer goes to the callback as error -1, the same path a real
                // failure takes.
                val info = data?.firstOrNull() ?: return onDataNotAvailable(-1, "no user $uid")
                // Reuses the stored User when there is one, so fields not copied below keep their
                // values.
                val user = (getUser(uid) ?: User(uid)).apply {
                    nickname = info.nickName
                    avatarUrl = info.avatarUrl
                    gender = info.gender
                    userType = info.userType
                    userStatus = info.userStatus
                    vipLevelInfo = info.vipLevelInfo
                }
                insertUser(user)
                callback?.onDataLoaded(user)
            }

            override fun onDataNotAvailable(error: Int, msg: String?) {
                callback?.onDataNotAvailable(error, msg ?: "")
            }
        }, type)
    }

    fun getSessionByUid(uid: Long): Session? = sessions.value[uid]

    /** 各会话的未读数（会话原地改时也重发） */
    fun getUnreadCountFlow(): Flow<List<Int>> = sessionChanges.map { sessions.value.values.map { it.unreadCount } }

    /** 与 [uid] 的消息都已读 */
    fun clearUnread(uid: Long) {
        // Goes through updateSessionColumn so the flows see the change; a uid with no session does
        // nothing.
        getSessionByUid(uid)?.let { updateSessionColumn(it, arrayOf("unreadCount"), arrayOf(0)) }
    }

    /** 与 [uid] 的会话（有了会话才发出） */
    fun getSessionFlowByUid(uid: Long): Flow<SessionWithUsers> = combine(sessions, users, msgs) { s, u, m ->
        s[uid]?.let { SessionWithUsers(it, u[uid], m.lastOrNull { msg -> msg.targetUid == uid }) }
    }.filterNotNull()

    /**
     * isOfficial 1 marks an official session, which deletable then keeps out of cleanup. The map
     * copy and the counter bump still run when there is no session.
     */
    fun updateOfficialSession(uid: Long) {
        getSessionByUid(uid)?.let { it.isOfficial = 1 }
        sessions.value = sessions.value.toMap()
        sessionChanges.value++
    }

    /** 改会话的几列：[columns] 是列名（isFlipped、isOfficial、unreadCount、isTop），[values] 是对应的值 */
    fun updateSessionColumn(session: Session, columns: Array<String>, values: Array<Any>) {
        // columns and values are matched by index, so values must be at least as long as columns.
        // Each value must have the type its column casts to, such as Boolean for isTop and Int for
        // unreadCount, or the cast throws.
        columns.forEachIndexed { i, column ->
            when (column) {
                "isFlipped" -> session.isFlipped = values[i] as Boolean
                "isOfficial" -> session.isOfficial = values[i] as Int
                "unreadCount" -> session.unreadCount = values[i] as Int
                "isTop" -> session.isTop = values[i] as Boolean
                else -> Logger.w("IMDataRepository", "no session column $column")
            }
        }
        // A copy of an equal map does not make the StateFlow emit, because it compares values by
        // equality. sessionChanges is what actually tells the lists.
        sessions.value = sessions.value.toMap()
        sessionChanges.value++
    }

    /** 与 [uid] 的消息（带发送者），先发的在前；消息有变就重发一页 */
    fun getMsgsPagerByUid(uid: Long): Flow<PagingData<MsgWithUser>> = combine(msgs, users, msgChanges) { m, u, _ ->
        PagingData.from(m.filter { it.targetUid == uid }.map { MsgWithUser(it, u[it.senderUid]) })
    }

    /** How many messages [uid] sent to the user, as text */
    fun getSessionRecieveMsgCountFlow(uid: Long): Flow<String> =
        msgs.map { m -> m.count { it.targetUid == uid && it.senderUid == uid }.toString() }

    /** 删会话：[TaskType.DELETEALL] 连同它的消息 */
    fun deleteSession(session: Session, type: TaskType = TaskType.DELETE) {
        // With the default DELETE, only the session goes and its messages stay in msgFlow.
        sessions.value = sessions.value - session.sessionUid
        sessionChanges.value++
        if (type == TaskType.DELETEALL) msgs.value = msgs.value.filter { it.targetUid != session.sessionUid }
    }

    /**
     * Counts only the messages the current account sent to uid, leaving out system tips.
     */
    fun getSessionSendMsgCountFlow(uid: Long): Flow<Int> =
        msgs.map { m -> m.count { it.targetUid == uid && it.senderUid == AccountManager.getUid() && it.msgType != MsgType.SYSTEM_MSG } }

    /** 有未读的其它会话 */
    fun getNextUnreadSessionList(uid: Long): Flow<List<Session>> =
        sessionChanges.map { sessions.value.values.filter { it.sessionUid != uid && it.unreadCount > 0 } }

    /** 有未读的其它亲密聊会话 */
    fun getNextUnreadIntimateUnreadSessionList(giftReceived: Boolean, uid: Long): Flow<List<Session>> =
        getNextUnreadSessionList(uid).map { s -> s.filter { it.isFlipped } }

    /** 这里的消息不带礼物，没有待收的礼物消息 */
    fun getLatestValidAndUnReceivedGiftMsg(uid: Long): Flow<MsgWithUser> = emptyFlow()

    /** 收下与 [uid] 会话里的礼物：消息不带礼物，收下 0 个 */
    fun recieveAllGift(uid: Long, callback: ((Int) -> Unit)? = null, recieveGiftFrom: String = "") {
        Logger.i("IMDataRepository", "recieveAllGift $uid from $recieveGiftFrom")
        callback?.invoke(0)
    }

    /** 收下与 [uid] 聊天的收益：消息不带收益，收下 0 */
    fun recieveImChatIncome(uid: Long, callback: ((Long, Long) -> Unit)? = null) {
        callback?.invoke(uid, 0L)
    }

    fun getMsgsByUid(uid: Long): List<Msg> = msgs.value.filter { it.targetUid == uid }

    /**
     * 发消息：先以发送中插入本地，远端结果改它的状态。系统提示（或 [isRemote] 为 false）只插入本地。
     */
    fun sendMsg(
        msg: Msg,
        isRemote: Boolean? = null,
        sucessCallback: ((Msg?) -> Unit)? = null,
        failCallback: ((Error, Msg?) -> Unit)? = null
    ) {
        // The sender is always the current account and the receiver is always the target, whatever
        // the caller set.
        msg.senderUid = AccountManager.getUid()
        msg.recieveUid = msg.targetUid
        // A uuid is made only when missing. Revokes and history matching both rely on it.
        if (msg.uuid.isEmpty()) msg.uuid = UUID.randomUUID().toString()
        // Without an explicit isRemote, system tips stay local and every other type is sent. For
        // example, a TEXT message with isRemote null goes out as SENDING, while a SYSTEM_MSG is
        // stored as SUCCESS and its success callback runs at once.
        val remoteSend = isRemote ?: (msg.msgType != MsgType.SYSTEM_MSG)
        msg.status = if (remoteSend) MsgStatus.SENDING else MsgStatus.SUCCESS
        // Inserted before the remote call so the message shows at once; the remote callbacks then
        // only change its status.
        insert(msg)
        if (!remoteSend) {
            sucessCallback?.invoke(msg)
            return
        }
        // The callbacks get the Msg the remote side returns, and update changes it in place before
        // the caller's callback runs.
        remote.sendMsg(msg, {
            update(it, MsgStatus.SUCCESS)
            sucessCallback?.invoke(it)
        }, { error, failed ->
            update(failed, MsgStatus.FAIL)
            failCallback?.invoke(error, failed)
        })
    }

    /** 撤回自己发的 [msg]：经 IM 撤回，成功后原处换成一条“你撤回了一条消息”的本地提示 */
    fun withdrawMsg(msg: Msg) = remote.revokeMsg(msg, {
        // Matches by local msgId, so the tip takes the withdrawn message's place and time.
        msgs.value = msgs.value.map { if (it.msgId != msg.msgId) it else withdrawn(msg, SystemMsgInfo("你撤回了一条消息")) }
    }, null)

    override fun onNewMsg(msg: Msg) {
        // An INIT status is treated as delivered; other statuses are kept.
        if (msg.status == MsgStatus.INIT) msg.status = MsgStatus.SUCCESS
        insert(msg)
    }

    /** 服务端取来的历史消息：本机没有的（按 uuid），先发的在前插入 */
    fun insertHistory(history: List<Msg>) = history.filter { msg -> msgs.value.none { it.uuid == msg.uuid } }
        .sortedBy { it.insertTime }.forEach(::onNewMsg)

    /** [senderUid] 撤回了发来的 [uuid]：原处换成撤回提示 */
    override fun onMsgRevoked(senderUid: Long, uuid: String) {
        // Matching needs both sender and uuid, so a revoke can only replace a message from that
        // sender.
        msgs.value = msgs.value.map { msg ->
            if (msg.senderUid != senderUid || msg.uuid != uuid) msg
            else withdrawn(msg, SystemMsgInfo(richText = ImTipMessages.messageWithdrawTip))
        }
    }

    /** The tip [tip] in the place of the withdrawn [msg]. */
    private fun withdrawn(msg: Msg, tip: SystemMsgInfo) = Msg(msg.targetUid).also {
        // Only identity, time, parties and the tip carry over, so the tip sorts and matches like
        // the message it replaces.
        it.msgId = msg.msgId; it.insertTime = msg.insertTime; it.senderUid = msg.senderUid; it.recieveUid = msg.recieveUid; it.uuid = msg.uuid
        it.status = MsgStatus.SUCCESS; it.systemMsgInfo = tip
    }

    /** 本次登录后取过历史消息的会话（对方 uid） */
    val historyFetched = HashSet<Long>()

    /** 各账号登出时收起的消息、会话和用户 */
    private val kept = HashMap<Long, Triple<List<Msg>, Map<Long, Session>, Map<Long, User>>>()

    /** 当前登录的账号，登出后为 0 */
    private var owner = 0L

    /** 登出：消息、会话和用户都属于登出的账号，收起来等它下次登录 */
    fun clear() {
        // The state is set aside under the current owner (0 when nobody is logged in), and the
        // visible state is emptied. sessionChanges is bumped so the lists clear.
        kept[owner] = Triple(msgs.value, sessions.value, users.value)
        owner = 0L
        historyFetched.clear()
        msgs.value = emptyList()
        sessions.value = emptyMap()
        users.value = emptyMap()
        sessionChanges.value++
    }

    /** 登录 [uid]：别的账号留下的先收起，再取回 [uid] 登出时收起的（登录时已到的在后） */
    fun restore(uid: Long) {
        // Logging in the same uid again does nothing. Switching from another logged-in uid first
        // sets that account's state aside.
        if (owner == uid) return
        if (owner != 0L) clear()
        owner = uid
        kept.remove(uid)?.let { (m, s, u) ->
            msgs.value = (m + msgs.value).sortedBy { it.insertTime }
            sessions.value = s + sessions.value
            users.value = u + users.value
            sessionChanges.value++
        }
    }

    private fun insert(msg: Msg) {
        // Local ids and times are filled in only when missing, so remote messages keep their own.
        if (msg.msgId == 0L) msg.msgId = nextId.incrementAndGet()
        if (msg.insertTime == 0L) msg.insertTime = System.currentTimeMillis()
        // Tips are also sent from background coroutines: the list is swapped atomically, so no insert is lost.
        msgs.update { list -> (list.filter { it.msgId != msg.msgId } + msg).sortedBy { it.insertTime } }
        // EMPTYHEADER messages are stored but do not create or touch a session.
        if (msg.msgType == MsgType.EMPTYHEADER) return
        // Locked on sessions so two inserts cannot both read the old session and lose an update to
        // its counts.
        synchronized(sessions) {
            val session = sessions.value[msg.targetUid] ?: Session(msg.targetUid)
            // maxOf stops an older history message from moving the session back in time.
            session.updateTime = maxOf(session.updateTime, msg.insertTime)
            // System tips count as neither sent nor received. A message from the account counts as
            // sent, and one from anyone else counts as received.
            if (msg.msgType != MsgType.SYSTEM_MSG && msg.senderUid == AccountManager.getUid()) session.sendMsgNum++
            if (msg.msgType != MsgType.SYSTEM_MSG && msg.senderUid != AccountManager.getUid()) {
                // 正在私聊的会话里收到的，当场已读
                if (msg.targetUid != ServiceLocator.getService(IIMChatService::class.java)?.getCurrentChatUid()) session.unreadCount++
                session.recieveMsgNum++
            }
            sessions.update { it + (msg.targetUid to session) }
            sessionChanges.value++
        }
    }

    private fun withUser(session: Session) = SessionWithUsers(session, users.value[session.sessionUid],
        msgs.value.lastOrNull { it.targetUid == session.sessionUid })

    /** 会话列表的一页：最新的在前，[unreadOnly] 时只要有未读的，[orderByIntimate] 时亲密度高的在前 */
    fun getSessionList(unreadOnly: Boolean, orderByIntimate: Boolean, offset: Int, limit: Int): List<SessionWithUsers> =
        sessions.value.values.filter { !unreadOnly || it.unreadCount > 0 }
            .sortedWith(if (orderByIntimate) compareByDescending<Session> { it.intimateScore }.thenByDescending { it.updateTime }
                else compareByDescending { it.updateTime })
            .drop(offset).take(limit).map { withUser(it) }

    /**
     * Each session replaces the stored one with the same sessionUid, with one map assignment per
     * item. A single sessionChanges bump covers the whole batch.
     */
    fun updateSessions(sessions: Array<Session>) {
        sessions.forEach { this.sessions.value = this.sessions.value + (it.sessionUid to it) }
        sessionChanges.value++
    }

    fun updateSessions(session: Session) = updateSessions(arrayOf(session))

    fun updateUsers(list: List<User>) = list.forEach { insertUser(it) }

    /**
     * Only existing sessions get a score; an unknown uid is ignored.
     */
    fun updateIntimateScore(uid: Long, score: Long) {
        getSessionByUid(uid)?.let { updateSessions(it.apply { intimateScore = score }) }
    }

    /** 与 [uids] 的会话标上（或去掉）守护 */
    fun upDataGuardStatus(uids: List<Long>, guard: Boolean) {
        // Sessions are changed in place, so only the sessionChanges bump makes this visible. Uids
        // with no session are skipped.
        uids.mapNotNull { getSessionByUid(it) }.forEach { it.isGuard = guard }
        sessionChanges.value++
    }

    /** 有未读的会话；[unReadOnly] 时只要对方回过话的（收到过消息） */
    fun getAllUnReadSessionByUnReadOnly(unReadOnly: Boolean): List<Session> =
        sessions.value.values.filter { it.unreadCount > 0 && (!unReadOnly || it.recieveMsgNum > 0) }

    /**
     * With unReadOnly false every session counts. The result is the session updated last, or null
     * when there is none.
     */
    fun getLastestSessionByUnReadOnly(unReadOnly: Boolean): Session? =
        sessions.value.values.filter { !unReadOnly || it.unreadCount > 0 }.maxByOrNull { it.updateTime }

    /**
     * Same as above, but limited to sessions that received at least one message.
     */
    fun getLastestRecieveReplySessionByUnReadOnly(unReadOnly: Boolean): Session? =
        sessions.value.values.filter { it.recieveMsgNum > 0 && (!unReadOnly || it.unreadCount > 0) }.maxByOrNull { it.updateTime }

    fun getIntimateSessionList(): List<SessionWithUsers> =
        sessions.value.values.filter { it.intimateScore > 0 }.sortedByDescending { it.intimateScore }.map { withUser(it) }

    fun getIntimateSessionListCount() = sessions.value.values.count { it.intimateScore > 0 }

    /**
     * Returns only the first top session found, in map order.
     */
    fun queryTopSessionFromDb(): SessionWithUsers? = sessions.value.values.firstOrNull { it.isTop }?.let { withUser(it) }

    fun querySessionWithUser(uid: Long): SessionWithUsers? = getSessionByUid(uid)?.let { withUser(it) }

    /**
     * Gives the cutoff time in milliseconds; for example, minute 30 gives now minus 1,800,000.
     */
    private fun idleBefore(minute: Long) = System.currentTimeMillis() - minute * 60_000

    /**
     * Top and official sessions are never returned by the three cleanup queries below.
     */
    private fun deletable(session: Session) = !session.isTop && session.isOfficial != 1

    /** 发过消息、对方 [minute] 分钟以上一直没回的会话 */
    fun getLongTimeNotReceiveReplySessions(minute: Long): List<Session> =
        sessions.value.values.filter { deletable(it) && it.recieveMsgNum == 0 && it.updateTime < idleBefore(minute) }

    /** [minute] 分钟以上没聊、亲密度低于 [intimacy] 的会话 */
    fun getTooLowIntimacySessions(minute: Long, intimacy: Long): List<Session>? =
        sessions.value.values.filter { deletable(it) && it.intimateScore < intimacy && it.updateTime < idleBefore(minute) }

    /** [minute] 分钟以上没聊、亲密度不到 [intimacy] 的会话 */
    fun getTimeoutSessions(minute: Long, intimacy: Long): List<Session> =
        sessions.value.values.filter { deletable(it) && it.intimateScore <= intimacy && it.updateTime < idleBefore(minute) }

    /** 亲密聊过期的会话收起亲密聊：这里的亲密聊不会过期 */
    fun updateFlippedSession() = Logger.i("IMDataRepository", "updateFlippedSession")

    /**
     * The message is changed in place, so msgs does not emit. Bumping msgChanges makes
     * getMsgsPagerByUid rebuild its page.
     */
    private fun update(msg: Msg, status: MsgStatus) {
        msg.status = status
        msgChanges.value++
    }
}
