/*
 * Binding runs in one order: find the connection, check that it is connected, hook kick-outs on
 * the IService, then log the uid in and report success. A failed bind carries only an ErrorCode,
 * whose sdkVersion is always empty and whose serverName is always "service".
 */
package com.dorvarex.girgir.framework.auth.service

import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import service.ServiceLocator
import tv.athena.service.api.IBindCallback
import tv.athena.service.api.hide.IService

/**
 * Binds the logged-in uid to the long connection, so the server knows the sender, and passes the
 * server's kick-outs of that login on.
 */
object ServiceBinder {

    class ErrorCode(private val code: Int, private val description: String) {
        fun code() = code
        fun sdkVersion() = ""
        fun serverName() = "service"
        fun description() = description
        override fun toString() = "ErrorCode($code, $description)"
    }

    class BindResponse(val uid: Long)

    interface AuthBindCallback {
        fun onBindFail(errorCode: ErrorCode, e: Exception?)
        fun onBindSuccess(response: BindResponse)
        fun onKickOut(userId: Long, resultCode: Int, description: String)
    }

    interface AuthUnbindCallback {
        fun onSuccess(desc: String)
    }

    /**
     * This is looked up on every read. It is null when no IRPCService is found or when the one
     * found is not a LocalRPCService.
     */
    private val transport get() = ServiceLocator.find(IRPCService::class.java) as? LocalRPCService

    @JvmStatic
    fun bind(uid: Long, callback: AuthBindCallback) {
        val connection = transport
        // A null connection also differs from CONNECTED, so it fails here with a null exception.
        if (connection?.connectionState != IRPCService.ConnectionState.CONNECTED) {
            callback.onBindFail(ErrorCode(LocalRPCService.NOT_CONNECTED, "not connected"), null)
            return
        }
        ServiceLocator.find(IService::class.java)?.setKickByService(object : IBindCallback {
            // A uid that is not numeric becomes 0. The Long reason is narrowed to Int, and the
            // description is always empty.
            override fun onKickOut(reason: Long, linkinfo: Int, uid: String) =
                callback.onKickOut(uid.toLongOrNull() ?: 0L, reason.toInt(), "")
        })
        connection.login(uid)
        // Success is reported right after login(uid) is called, without waiting for any server
        // reply.
        callback.onBindSuccess(BindResponse(uid))
    }

    @JvmStatic
    fun unbind(callback: AuthUnbindCallback) {
        // Success is reported even when there is no transport to log out.
        transport?.logout()
        callback.onSuccess("unbind")
    }
}
