package com.duowan.voice.videochat.link

import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.duowan.voice.videochat.api.BusinessType
import com.girgir.proto.nano.VideoChat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import log.Logger
import tv.athena.livesdk.Ko

/** The call's signalling on the server (videoChat): each step is pushed to the other side there. */
object LinkRepository {
    private const val TAG = "LinkRepository"
    const val SERVER = "videoChat"

    suspend fun invite(targetUid: Long, businessType: BusinessType) =
        send("invite", VideoChat.LinkReq().apply { this.targetUid = targetUid; this.businessType = businessType.value })

    suspend fun accept(sid: Long) = send("accept", VideoChat.LinkReq().apply { this.sid = sid })

    suspend fun refuse(sid: Long) = send("refuse", VideoChat.LinkReq().apply { this.sid = sid })

    suspend fun cancel(sid: Long) = send("cancel", VideoChat.LinkReq().apply { this.sid = sid })

    /** Pays to see [targetUid]'s locked video in the call with them. */
    suspend fun unlock(targetUid: Long) = send("unlock", VideoChat.LinkReq().apply { this.targetUid = targetUid })

    suspend fun hangup(sid: Long, endLinkType: Int) =
        send("hangup", VideoChat.LinkReq().apply { this.sid = sid; this.endLinkType = endLinkType })

    /** Ends the call with [targetUid] on the server, if it still runs (the paying side's last word). */
    suspend fun endLink(targetUid: Long) = send("hangup", VideoChat.LinkReq().apply { this.targetUid = targetUid; endLinkType = 1 })

    private suspend fun send(function: String, req: VideoChat.LinkReq): Ko<VideoChat.LinkResp> = suspendCoroutine { cont ->
        val request = RpcRequest().apply { serverName = SERVER; functionName = function; reqParam = req }
        GirGirRpcService.request<VideoChat.LinkResp>(request, VideoChat.LinkResp::class.java, { cont.resume(Ko.Success(it)) },
            { code, msg ->
                Logger.info(TAG, "$function failed $code $msg")
                cont.resume(Ko.Failure(code, msg.orEmpty()))
            }, { cont.resume(Ko.Failure(-1, it.message.orEmpty())) })
    }
}
