/*
 * Sends the cancel-match RPC and passes the outcome to the continuation that cancelMatch supplies.
 * The matching flag is cleared only when the call succeeds.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.RpcRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 终止匹配时真正发起网络请求的方法
 */
internal suspend fun VQuickMatchMaleRepo.cancelMatchBlock(
    continuation: CancellableContinuation<VideoMatch.CancelMatchResp?>
) {
    cancelMatchSendMsg(
        RpcRequest(requestObj = VideoMatch.CancelMatchReq().toByteArray()).apply { serverName = VIDEO_MATCH_SERVER; functionName = "cancelMatch" }
    ).let {
        // On failure the flag keeps its current value and the caller receives null.
        if (it.isSuccess) {
            setMatching(false)
            continuation.resume(it.getSuccess()?.data())
        } else {
            continuation.resume(null)
        }
    }
}
