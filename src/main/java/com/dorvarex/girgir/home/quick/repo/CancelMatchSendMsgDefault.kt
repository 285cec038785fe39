/*
 * Switches to Dispatchers.IO and suspends on a cancellable continuation. It then launches a child
 * coroutine that sends the cancel request, and the callback created there resumes the
 * continuation, whose value becomes this function's result.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import response.ServiceResponse

/**
 * 在IO线程发送终止匹配消息，并挂起等待回包
 */
internal suspend fun VQuickMatchMaleRepo.cancelMatchSendMsgDefault(
    req: RpcRequest
): ServiceResult<ServiceResponse<VideoMatch.CancelMatchResp>> =
    withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
            launch {
                cancelMatchSendMsgRequest(continuation, req)
            }
        }
    }
