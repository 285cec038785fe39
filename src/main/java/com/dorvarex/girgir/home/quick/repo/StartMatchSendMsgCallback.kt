/*
 * Turns the message service's reply to the start request into a resume of the waiting coroutine.
 * Success and failure both arrive as Result.success wrapping a ServiceResult, so the caller checks
 * isSuccess instead of catching.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.service.request.ServiceResult
import kotlinx.coroutines.CancellableContinuation
import response.ServiceResponse
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult

internal class StartMatchSendMsgCallback(
    private val continuation: CancellableContinuation<ServiceResult<ServiceResponse<VideoMatch.StartMatchResp>>>
) : IMessageCallback<VideoMatch.StartMatchResp> {

    /**
     * Hands the service a new, empty StartMatchResp on every call.
     */
    override fun get(): VideoMatch.StartMatchResp = VideoMatch.StartMatchResp()

    override fun onMessageSuccess(v: ServiceResponse<VideoMatch.StartMatchResp>) {
        // Resumes only while the coroutine is still waiting, so a cancelled or completed caller is
        // left alone.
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
