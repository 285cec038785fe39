/*
 * Sends report, ban-status and sensitive-word requests to the girgirRcs server through
 * GirGirRpcService. Each of the first three builds its request and calls the shared request
 * helper, which sorts replies into the three IDataCallback paths. The all-room ban query builds
 * its own RpcRequest and leaves the reply to QueryAllRoomBannedStatusCallback.
 */
package com.dorvarex.girgir.orderreview

import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirRcs
import com.google.protobuf.nano.MessageNano
import log.Logger

/** 举报与封禁的服务端请求（girgirRcs） */
object OrderRepository {
    const val TAG = "OrderRepository"
    private const val SERVER = "girgirRcs"

    /** 请求 [function]，code 非 0 的回包交给 onDataNotAvailable */
    private fun <T : MessageNano> request(function: String, req: MessageNano, resp: () -> T, code: (T) -> Pair<Int, String>, callback: IDataCallback<T>?) {
        // reqParam carries the proto request; serverName and functionName pick the remote method.
        val pack = RpcRequest().apply { serverName = SERVER; functionName = function; reqParam = req }
        // The instance from resp() is used only for its class, which tells the RPC layer what type
        // to parse the reply into.
        GirGirRpcService.request(pack, resp().javaClass, { result: T ->
            val (c, msg) = code(result)
            // A reply is not a success by itself. Example: code 1 with message "m" becomes
            // onDataNotAvailable(1, "m"); only code 0 becomes onDataLoaded.
            if (c == 0) callback?.onDataLoaded(result) else callback?.onDataNotAvailable(c, msg)
        }, { c, msg ->
            Logger.error(TAG, "$function fail $c $msg")
            // A request-level error is logged and passed on with a null message turned into "". A
            // thrown exception goes to onDataLoadFailed instead.
            callback?.onDataNotAvailable(c, msg.orEmpty())
        }, { e -> callback?.onDataLoadFailed(e) })
    }

    /**
     * Success and failure are decided by the response's code and message fields.
     */
    fun reportUser(req: GirgirRcs.UserReportReq, callback: IDataCallback<GirgirRcs.UserReportResp>?) =
        request("userReport", req, { GirgirRcs.UserReportResp() }, { it.code to it.message }, callback)

    /**
     * The argument is written into the request's type field.
     */
    fun queryBannedStatus(type: Int, callback: IDataCallback<GirgirRcs.QueryBannedStatusResp>?) =
        request("queryBannedStatus", GirgirRcs.QueryBannedStatusReq().apply { this.type = type },
            { GirgirRcs.QueryBannedStatusResp() }, { it.code to it.message }, callback)

    /**
     * The reply's pass or fail verdict is left for the caller to read.
     */
    fun checkSensitive(content: String, callback: IDataCallback<GirgirRcs.CheckSensitiveResp>?) =
        request("checkSensitive", GirgirRcs.CheckSensitiveReq().apply { this.content = content },
            { GirgirRcs.CheckSensitiveResp() }, { it.code to it.message }, callback)

    /**
     * Skips the request helper; the caller's callback is handed to
     * QueryAllRoomBannedStatusCallback, which handles the reply.
     */
    fun queryAllRoomBannedStatus(uid: Long, callback: IDataCallback<GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp>?) {
        val pack = RpcRequest().apply {
            serverName = SERVER; functionName = "queryUserBannedStatusJoinAllRoomType"
            reqParam = GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeReq().apply { this.uid = uid }
        }
        GirGirRpcService.request(pack, QueryAllRoomBannedStatusCallback().apply { this.callback = callback })
    }
}
