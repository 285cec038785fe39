/*
 * Runs the moderator calls of the asyncdynamic service as suspending functions: pin, unpin, delete
 * a post, delete a comment, and the question whether the current user is an admin. Each public
 * call builds its request and goes through request, which turns the callback-based
 * GirGirRpcService call into a single resumed Result. queryDynamicAdmin also stores its answer in
 * the shared admin flag, which stays false until the first successful answer and falls back to
 * false when the query fails.
 */
package com.dorvarex.girgir.dynamic.repository

import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.google.protobuf.nano.MessageNano
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.AdminOprReq
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.AdminOprResp
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.QueryDynamicAdminReq
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.QueryDynamicAdminResp
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import log.Logger

/** The moderators' functions of the asyncdynamic service; [adminState] keeps the last admin answer. */
object DynamicAdminRepository {
    private const val TAG = "DynamicAdminRepository"

    /** A server answer: [data] is null when the call failed. */
    class Result<T>(val data: T?) {
        /**
         * Only checks that an answer arrived; a result code carried inside a successful answer is
         * not looked at here.
         */
        fun isSuccess() = data != null
    }

    /**
     * Written only by queryDynamicAdmin; being atomic lets other threads read it without locking.
     */
    private val admin = AtomicBoolean(false)

    /**
     * Hands out the flag itself, not a copy, so a caller that sets it changes the state that every
     * other reader sees.
     */
    fun adminState(): AtomicBoolean = admin

    suspend fun queryDynamicAdmin() = request("queryDynamicAdmin", QueryDynamicAdminReq(), QueryDynamicAdminResp::class.java)
        .also { admin.set(it.data?.isAdmin ?: false) }

    suspend fun topDynamicByAdmin(dynamicId: Long, topDuration: Int) =
        opr("topDynamic", AdminOprReq().apply { this.dynamicId = dynamicId; this.topDuration = topDuration })

    suspend fun cancelTopDynamicByAdmin(dynamicId: Long) = opr("cancelTopDynamic", AdminOprReq().apply { this.dynamicId = dynamicId })

    suspend fun deleteDynamicByAdmin(dynamicId: Long) = opr("deleteDynamicByAdmin", AdminOprReq().apply { this.dynamicId = dynamicId })

    suspend fun deleteCommentByAdmin(dynamicId: Long, commentId: Long) =
        opr("deleteCommentByAdmin", AdminOprReq().apply { this.dynamicId = dynamicId; this.commentId = commentId })

    /**
     * All four admin operations share one request and response type and differ only in function
     * name and which fields are set.
     */
    private suspend fun opr(function: String, req: AdminOprReq) = request(function, req, AdminOprResp::class.java)

    /**
     * Resumes the coroutine exactly once from whichever of the three callbacks fires: with the
     * response on success, and with a null Result both on a server failure (code and message) and
     * on an exception. If the coroutine has been cancelled meanwhile, the cancellable continuation
     * drops the resume.
     */
    private suspend fun <T : MessageNano> request(function: String, req: MessageNano, type: Class<T>): Result<T> =
        suspendCancellableCoroutine { cont ->
            val request = RpcRequest().apply {
                serverName = DynamicRepository.SERVER
                functionName = function
                reqParam = req
            }
            GirGirRpcService.request<T>(request, type, { cont.resume(Result(it)) }, { code, message ->
                Logger.warn(TAG, "$function failed $code $message")
                cont.resume(Result(null))
            }, {
                Logger.error(TAG, "$function error", it)
                cont.resume(Result(null))
            })
        }
}
