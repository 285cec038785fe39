/*
 * Chooses how the start request is sent. By default it goes through startMatchSendMsgDefault on
 * Dispatchers.IO; otherwise it suspends and sends from a GlobalScope coroutine with
 * StartMatchSendMsgDefaultCallback.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import response.ServiceResponse

/**
 * 开始匹配消息的发送入口，默认切到IO线程发送，回包通过回调转成挂起函数的结果
 */
internal suspend fun VQuickMatchMaleRepo.startMatchSendMsg(
    req: RpcRequest,
    switchToIo: Boolean = true
): ServiceResult<ServiceResponse<VideoMatch.StartMatchResp>> {
    // startMatchBlock keeps the default value of true, so calls from there run this branch.
    if (switchToIo) {
        return startMatchSendMsgDefault(req)
    }
    return suspendCancellableCoroutine { continuation ->
        GlobalScope.launch {
            req.send(StartMatchSendMsgDefaultCallback(continuation))
        }
    }
}
