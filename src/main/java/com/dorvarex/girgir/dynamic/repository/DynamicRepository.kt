/*
 * Wraps the post, like, comment, report, permission, publish and upload calls of the asyncdynamic
 * service, handing each answer to a callback that gets null when the call failed or threw. All
 * calls share the inline request helper, whose reified type picks the response class from the
 * callback's parameter type. It also keeps an in-memory detail cache keyed by post id:
 * refreshDynamicDetail and callers of cacheDynamic fill it, getCachedDynamic drops entries past
 * the age limit, and a delete removes the post.
 */
package com.dorvarex.girgir.dynamic.repository

import android.os.SystemClock
import com.dorvarex.girgir.dynamic.detail.DynamicDetailViewModel
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.google.protobuf.nano.MessageNano
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.*
import log.Logger

/** The posts of the asyncdynamic service; each answer (null on failure) comes on the main thread. */
object DynamicRepository {
    private const val TAG = "DynamicRepository"
    /**
     * Also used by DynamicAdminRepository, so both repositories talk to the same service.
     */
    const val SERVER = "asyncdynamic"

    /**
     * The time is taken from elapsedRealtime, which keeps counting in sleep and does not move when
     * the wall clock is changed.
     */
    private class Cached(val info: DynamicShowInfo, val time: Long)

    /**
     * A plain HashMap; it is meant to be touched from the main thread, where the answers arrive.
     */
    private val cache = HashMap<Long, Cached>()

    /** The detail cached by [cacheDynamic], while younger than DynamicDetailViewModel.cacheTime. */
    fun getCachedDynamic(dynamicId: Long): DynamicShowInfo? {
        val cached = cache[dynamicId] ?: return null
        /**
         * cacheTime is read as seconds and turned into milliseconds: with a cacheTime of 60, an
         * entry cached 60001 ms ago is removed and null is returned, so the caller loads it again.
         */
        if (SystemClock.elapsedRealtime() - cached.time > DynamicDetailViewModel.cacheTime * 1000L) {
            cache.remove(dynamicId)
            return null
        }
        return cached.info
    }

    fun cacheDynamic(dynamicId: Long, info: DynamicShowInfo) {
        // Replaces any earlier entry for the same id and restarts its age from now.
        cache[dynamicId] = Cached(info, SystemClock.elapsedRealtime())
    }

    fun requestDynamicDetail(dynamicId: Long, callback: (GetDynamicInfoDetailResp?) -> Unit) =
        request("getDynamicInfoDetail", GetDynamicInfoDetailReq().apply { this.dynamicId = dynamicId }, callback)

    /** Loads the detail again and caches it. */
    fun refreshDynamicDetail(dynamicId: Long) = requestDynamicDetail(dynamicId) { resp ->
        if (resp?.resCode == 0) cacheDynamic(dynamicId, resp.dynamicShowInfo)
    }

    /** [opType] 1 likes, 2 takes the like back; the callback says whether the server did it. */
    fun likeDynamic(dynamicId: Long, opType: Int, callback: (Boolean) -> Unit) =
        request("likeDynamic", LikeDynamicReq().apply { this.dynamicId = dynamicId; this.opType = opType }) { resp: LikeDynamicResp? ->
            callback(resp?.resCode == 0)
        }

    fun postComment(content: String, dynamicId: Long, parentId: Long, topCommentId: Long, callback: (PostCommentResp?) -> Unit) =
        request("postComment", PostCommentReq().apply {
            this.content = content
            this.dynamicId = dynamicId
            this.parentId = parentId
            this.topCommentId = topCommentId
        }, callback)

    fun loadTopComments(page: Long, dynamicId: Long, callback: (GetTopCommentListResp?) -> Unit) =
        request("getTopCommentList", GetTopCommentListReq().apply { this.page = page; this.dynamicId = dynamicId }, callback)

    /** The callback gets the server's result code, or null when the delete failed. */
    fun deleteDynamic(dynamicId: Long, callback: (Int?) -> Unit) =
        request("deleteDynamic", DeleteDynamicReq().apply { this.dynamicId = dynamicId }) { resp: DeleteDynamicResp? ->
            if (resp != null) cache.remove(dynamicId)
            callback(resp?.resCode)
        }

    fun reportComment(commentUid: Long, commentId: Long, callback: (Boolean) -> Unit) =
        request("reportComment", ReportCommentReq().apply { this.commentUid = commentUid; this.commentId = commentId }) { resp: ReportCommentResp? ->
            callback(resp?.resCode == 0)
        }

    fun checkPostPermission(callback: (CheckPostPermissionResp?) -> Unit) =
        request("checkPostPermission", CheckPostPermissionReq(), callback)

    fun postDynamic(req: PostDynamicReq, callback: (PostDynamicResp?) -> Unit) = request("postDynamic", req, callback)

    fun uploadMedia(data: ByteArray, name: String, callback: (UploadMediaResp?) -> Unit) =
        request("uploadMedia", UploadMediaReq().apply { this.data = data; this.name = name }, callback)

    /**
     * Logs the failure or the exception and then calls the same callback with null, so callers
     * cannot tell a server failure from a thrown error.
     */
    private inline fun <reified T : MessageNano> request(function: String, req: MessageNano, noinline callback: (T?) -> Unit) {
        val request = RpcRequest().apply {
            serverName = SERVER
            functionName = function
            reqParam = req
        }
        GirGirRpcService.request(request, T::class.java, callback, { code, message ->
            Logger.warn(TAG, "$function failed $code $message")
            callback(null)
        }, {
            Logger.error(TAG, "$function error", it)
            callback(null)
        })
    }
}
