/*
 * Turns the message service's reply to the cancel request into a resume of the waiting coroutine.
 * Both outcomes arrive as Result.success holding a ServiceResult, so the caller checks isSuccess
 * and nothing is thrown into it.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.CancellableContinuation
import response.ServiceResponse
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult

internal class CancelMatchSendMsgCallback(
    private val continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.CancelMatchResp>>>,
) : IMessageCallback<VideoMatch.CancelMatchResp> {

    /**
     * Gives the service a new, empty CancelMatchResp on every call.
     */
    override fun get(): VideoMatch.CancelMatchResp = VideoMatch.CancelMatchResp()

    override fun onMessageSuccess(v: ServiceResponse<VideoMatch.CancelMatchResp>) {
        // Resumes only while the coroutine is still waiting, so a caller that was already
        // cancelled or completed is left alone.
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
