/*
 * Wraps the callback-based RPC service in a suspend call to the video match server. matchCall
 * builds an RpcRequest from the server, function and request message, sends it, and resumes with a
 * ServiceResult from whichever callback fires first.
 */
package com.dorvarex.girgir.home.quick.repo

import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceResult
import com.google.protobuf.nano.MessageNano
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import model.ServiceResponse
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult

/** The server's quick video match service. */
internal const val VIDEO_MATCH_SERVER = "videoMatch"

/** The message's bytes. */
internal fun MessageNano.toByteArray(): ByteArray = MessageNano.toByteArray(this)

/** Calls [function] of [server] with [req]; the answer is decoded into [resp]. */
internal suspend fun <T : MessageNano> matchCall(
    function: String,
    req: MessageNano,
    resp: T,
    server: String = VIDEO_MATCH_SERVER
): ServiceResult<T> = suspendCancellableCoroutine { continuation ->
    val request = RpcRequest().apply {
        serverName = server
        functionName = function
        reqParam = req
    }
    GirGirRpcService.send(request, object : IMessageCallback<T> {
        override fun get(): T = resp

        override fun onMessageSuccess(v: ServiceResponse<T>) {
            // The isActive check drops a callback that arrives after the caller was cancelled or
            // after the coroutine already resumed, because resuming a continuation twice throws.
            if (continuation.isActive) continuation.resume(ServiceResult.Success(v.nanoData))
        }

        override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) {
            // A failure still resumes normally, carrying the result code, description and any
            // exception, so callers branch on the ServiceResult.
            if (continuation.isActive) continuation.resume(ServiceResult.Failure(errorCode.resultCode, errorCode.description, e))
        }
    })
}
