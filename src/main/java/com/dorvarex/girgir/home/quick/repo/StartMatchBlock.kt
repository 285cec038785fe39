/*
 * Sends the start-match RPC unless a start has already claimed the flag, then resumes startMatch's
 * continuation with the response or null.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.RpcRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 开始匹配时真正发起网络请求的方法
 */
internal suspend fun VQuickMatchMaleRepo.startMatchBlock(
    continuation: CancellableContinuation<VideoMatch.StartMatchResp?>
) {
    // 已在匹配中时直接按成功返回
    if (!canStartMatch.getAndSet(false)) {
        continuation.resume(VideoMatch.StartMatchResp().apply {
            result = 0
        })
        return
    }

    startMatchSendMsg(
        RpcRequest(requestObj = VideoMatch.StartMatchReq().toByteArray()).apply { serverName = VIDEO_MATCH_SERVER; functionName = "startMatch" }
    ).let {
        // After a success the flag stays claimed until the setupDelay timeout or a successful
        // cancel. After a failure it is released so that a retry can send again.
        if (it.isSuccess) {
            setupDelay()
            continuation.resume(it.getSuccess()?.data())
        } else {
            setMatching(false)
            continuation.resume(null)
        }
    }
}
