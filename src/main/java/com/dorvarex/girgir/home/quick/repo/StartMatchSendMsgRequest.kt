/*
 * Sends the already built start request with a StartMatchSendMsgCallback bound to the given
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
internal suspend fun VQuickMatchMaleRepo.startMatchSendMsgRequest(
    continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.StartMatchResp>>>, req: RpcRequest,
) {
    req.send(StartMatchSendMsgCallback(continuation))
}
