/*
 * Bridges the cancel reply in the same way, but for the non-IO branch of cancelMatchSendMsg. A
 * success resumes with ServiceResult.Success; a failure resumes with ServiceResult.Failure
 * carrying the result code, description and exception.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.CancellableContinuation
import response.ServiceResponse
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult

internal class CancelMatchSendMsgDefaultCallback(
    private val continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.CancelMatchResp>>>,
) : IMessageCallback<VideoMatch.CancelMatchResp> {

    /**
     * Returns a new, empty CancelMatchResp each time the service asks.
     */
    override fun get(): VideoMatch.CancelMatchResp = VideoMatch.CancelMatchResp()

    override fun onMessageSuccess(v: ServiceResponse<VideoMatch.CancelMatchResp>) {
        // The check avoids resuming a continuation that is no longer waiting, for example after
        // its caller was cancelled.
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
