// Stand-in for the RPC transport SDK (not available): one connection to the in-process server
// (server.Server). connect() opens it and login(uid) binds it to a user, as the SDK's connect and
// login do; each request goes to the server and its answer or error comes back to the request's
// callbacks, and the server's pushes come to the message listeners, on the caller's thread. As over
// a network, an answer comes after the work the caller has already posted: it is posted to the
// caller's looper (a caller without one gets it at once).
package com.irpcservice

import android.os.Handler
import android.os.Looper
import server.Server
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class LocalRPCService : IRPCService {

    @Volatile
    private var state: IRPCService.State? = null

    @Volatile
    private var connectionState: IRPCService.ConnectionState? = null

    /** The logged-in user, 0 before login. */
    @Volatile
    var uid = 0L
        private set

    val digitGroups: MutableSet<DigitGroup> = Collections.newSetFromMap(ConcurrentHashMap())
    val strGroups: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    private val eventListeners = CopyOnWriteArrayList<IRPCService.EventListener>()
    private val messageListeners = CopyOnWriteArrayList<IRPCService.MessageListener>()
    private val seq = AtomicLong()

    override fun getState() = state

    override fun getConnectionState() = connectionState

    override fun addEventListener(listener: IRPCService.EventListener) {
        eventListeners.add(listener)
    }

    override fun addMessageListener(listener: IRPCService.MessageListener) {
        messageListeners.add(listener)
    }

    fun connect() {
        if (connectionState == IRPCService.ConnectionState.CONNECTED) return
        changeConnection(IRPCService.ConnectionState.CONNECTING)
        changeState(IRPCService.State.CONNECTING)
        Server.connect(this)
        changeConnection(IRPCService.ConnectionState.CONNECTED)
        changeState(IRPCService.State.ANONYMOUS)
    }

    /** Logs [uid] in on this connection; the server kicks off that uid's other connections. */
    fun login(uid: Long) {
        check(connectionState == IRPCService.ConnectionState.CONNECTED) { "not connected" }
        changeState(IRPCService.State.LOGGING_IN)
        Server.login(this, uid)
        this.uid = uid
        changeState(IRPCService.State.LOGED_IN)
    }

    /** Ends this connection's login, as the SDK's logout does. */
    fun logout() {
        uid = 0L
        changeState(IRPCService.State.ANONYMOUS)
    }

    /** Called by the server: this login has ended for [reason]. */
    fun kickoff(reason: Long) {
        val kicked = uid
        uid = 0L
        eventListeners.forEach { it.onKickoff(0, kicked.toString(), reason) }
        changeState(IRPCService.State.ANONYMOUS)
    }

    override fun rpc(param: RPCParam, success: IRPCService.IRPCSuccess, failed: IRPCService.IRPCFailed): Long {
        val requestId = seq.incrementAndGet()
        val id = ServiceId(param.serviceName, param.funcName)
        val traceId = param.traceId.ifEmpty { UUID.randomUUID().toString() }
        val looper = Looper.myLooper()
        fun answer(block: () -> Unit) = if (looper == null) block() else Handler(looper).post(block).let { }
        val data = try {
            if (connectionState != IRPCService.ConnectionState.CONNECTED) throw Server.Failure(NOT_CONNECTED, "not connected")
            Server.call(this, param)
        } catch (e: Server.Failure) {
            val headers = mapOf("x-ResCode" to e.code.toString(), "x-ResMsg" to e.message.orEmpty())
            answer {
                failed.onCallback(requestId, id, Code(e.code, e.message.orEmpty()),
                    Message(param.context, traceId, headers, Message.Body(param.protoType, ByteArray(0))))
            }
            return requestId
        }
        answer { success.onCallback(requestId, id, Message(param.context, traceId, mapOf("x-ResCode" to "0"), Message.Body(param.protoType, data))) }
        return requestId
    }

    override fun subscribeDigitGroups(groups: List<DigitGroup>, success: IRPCService.ISubSuccess, failed: IRPCService.ISubFailed) =
        subscription(success, failed) { digitGroups.addAll(groups) }

    override fun unsubscribeDigitGroups(groups: List<DigitGroup>, success: IRPCService.ISubSuccess, failed: IRPCService.ISubFailed) =
        subscription(success, failed) { digitGroups.removeAll(groups.toSet()) }

    override fun subscribeStrGroups(groups: List<String>, success: IRPCService.ISubSuccess, failed: IRPCService.ISubFailed) =
        subscription(success, failed) { strGroups.addAll(groups) }

    override fun unsubscribeStrGroups(groups: List<String>, success: IRPCService.ISubSuccess, failed: IRPCService.ISubFailed) =
        subscription(success, failed) { strGroups.removeAll(groups.toSet()) }

    /** Groups are kept on the connection, where the server looks them up; it must be open. */
    private fun subscription(success: IRPCService.ISubSuccess, failed: IRPCService.ISubFailed, change: () -> Unit) {
        val seqId = seq.incrementAndGet()
        if (connectionState != IRPCService.ConnectionState.CONNECTED) {
            failed.onCallback(seqId, Code(NOT_CONNECTED, "not connected"), "")
            return
        }
        change()
        success.onCallback(seqId, "")
    }

    /** Called by the server with a push: [group] is null for a unicast, else a DigitGroup or a topic. */
    fun receive(service: String, function: String, group: Any?, data: ByteArray) {
        val id = ServiceId(service, function)
        val msg = Message("", UUID.randomUUID().toString(), emptyMap(), Message.Body("protobuf", data))
        for (listener in messageListeners) {
            when (group) {
                is DigitGroup -> listener.onRecv(id, group, msg)
                is String -> listener.onRecv(id, group, msg)
                else -> listener.onRecv(id, msg)
            }
        }
    }

    private fun changeState(to: IRPCService.State) {
        val from = state
        state = to
        eventListeners.forEach { it.onStateChanged(from, to) }
    }

    private fun changeConnection(to: IRPCService.ConnectionState) {
        connectionState = to
        eventListeners.forEach { it.onConnectionChanged(to) }
    }

    companion object {
        /** The code of a request or subscription made while the connection is not open. */
        const val NOT_CONNECTED = 3
    }
}
