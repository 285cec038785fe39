package com.dorvarex.girgir.im.data

import account.AccountManager
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.remote.IMRemoteDataSource
import com.syroren.im.Error
import com.syroren.im._internals.bridge.helper.HummerEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 私聊数据：本机的消息（发出的、收到的、本地提示），按对方 uid 取；发消息经 [IMRemoteDataSource]。
 */
object IMDataRepository : IMRemoteDataSource.MsgCallback {

    private val nextId = AtomicLong()
    private val msgs = MutableStateFlow<List<Msg>>(emptyList())

    /** 全部消息，按插入先后 */
    val msgFlow: StateFlow<List<Msg>> get() = msgs

    val remote = IMRemoteDataSource(this).also { HummerEngine.addHummerListener(it) }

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
        msg.senderUid = AccountManager.getUid()
        msg.recieveUid = msg.targetUid
        if (msg.uuid.isEmpty()) msg.uuid = UUID.randomUUID().toString()
        val remoteSend = isRemote ?: (msg.msgType != MsgType.SYSTEM_MSG)
        msg.status = if (remoteSend) MsgStatus.SENDING else MsgStatus.SUCCESS
        insert(msg)
        if (!remoteSend) {
            sucessCallback?.invoke(msg)
            return
        }
        remote.sendMsg(msg, {
            update(it, MsgStatus.SUCCESS)
            sucessCallback?.invoke(it)
        }, { error, failed ->
            update(failed, MsgStatus.FAIL)
            failCallback?.invoke(error, failed)
        })
    }

    override fun onNewMsg(msg: Msg) {
        if (msg.status == MsgStatus.INIT) msg.status = MsgStatus.SUCCESS
        insert(msg)
    }

    private fun insert(msg: Msg) {
        if (msg.msgId == 0L) msg.msgId = nextId.incrementAndGet()
        if (msg.insertTime == 0L) msg.insertTime = System.currentTimeMillis()
        msgs.value = msgs.value.filter { it.msgId != msg.msgId } + msg
    }

    private fun update(msg: Msg, status: MsgStatus) {
        msg.status = status
        msgs.value = msgs.value.toList()
    }
}
