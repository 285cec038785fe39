package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.CancellableContinuation
import response.ServiceResponse
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult

/**
 * Bridges the start reply in the same way, but for the non-IO branch of startMatchSendMsg. A
 * success resumes with ServiceResult.Success; a failure resumes with ServiceResult.Failure holding
 * the code, description and exception.
 */
internal class StartMatchSendMsgDefaultCallback(
    private val continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.StartMatchResp>>>
) : IMessageCallback<VideoMatch.StartMatchResp> {

    /**
     * Returns a fresh, empty StartMatchResp each time the service asks.
     */
    override fun get(): VideoMatch.StartMatchResp = VideoMatch.StartMatchResp()

    override fun onMessageSuccess(v: ServiceResponse<VideoMatch.StartMatchResp>) {
        // The check skips the resume once the continuation is no longer waiting, such as after its
        // caller was cancelled.
        if (continuation.isActive && continuation.isCancelled.not()) {
            continuation.resumeWith(Result.success(ServiceResult.Success(v)))
        }
    }

    override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) {
        continuation.resumeWith(
            Result.success(ServiceResult.Failure(errorCode.resultCode, errorCode.description, e))
        )
    }
}
