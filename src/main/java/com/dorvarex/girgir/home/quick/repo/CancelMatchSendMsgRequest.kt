/*
 * Sends the already built cancel request with a CancelMatchSendMsgCallback bound to the given
 * continuation, so the reply reaches the suspended caller only through that callback.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.CancellableContinuation
import response.ServiceResponse

/**
 * 发送请求，回包由回调恢复协程
 */
internal suspend fun VQuickMatchMaleRepo.cancelMatchSendMsgRequest(
    continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.CancelMatchResp>>>, req: RpcRequest,
) {
    req.send(CancelMatchSendMsgCallback(continuation))
}
