/*
 * Sends the private chat page's requests to several servers through private helpers over
 * GirGirRpcService. call turns both failure kinds into a logged null callback, await suspends on
 * call and returns that nullable response, and result suspends with a RequestResult that keeps the
 * error code and message. Every request object comes from request, which sets only the server,
 * function and message. Methods that need the server's text pass their own callbacks instead.
 * Intimacy and topics are kept in public state for other classes to read.
 */
package com.dorvarex.girgir.im.data

import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RequestResult
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceRequest
import com.dorvarex.girgir.service.request.ServiceResult
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirRelation
import com.girgir.proto.relation.nano.Guard
import com.google.protobuf.nano.MessageNano
import com.syroren.im.Error
import com.yy.spf.proto.nano.SpfImdock
import com.yy.spf.proto.nano.SpfMission
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import log.Logger

/** 私聊页向服务端的请求：亲密度、CP、亲密聊、守护、小游戏、话题、付费视频、视频券、历史消息 */
object ChatRepository {
    private const val TAG = "ChatRepository"

    /** "我的 uid-对方 uid" 的亲密度 */
    val userIntimacyCache = HashMap<String, Long>()

    /** 用户自己的开场白话题（queryAllImTopicListV2 类型 1） */
    val topicList = SafeLiveData<List<GirgirNotice.CustomizeImTopicV1>>()

    /** 兑换视频券的结果 */
    class VoucherExchangeResult(val isSuccess: Boolean, val desc: String?)

    /**
     * Keys the returned intimacies by target uid. A failed call gives null, and if a target uid
     * appears twice, the last entry wins.
     */
    suspend fun getUserIntimacyMap(uids: LongArray): Map<Long, GirgirNotice.UserIntimacy>? =
        await("findYouPrivilege", "getUserIntimacy", GirgirNotice.GetUserIntimacyReq().apply { this.uids = uids },
            GirgirNotice.GetUserIntimacyResp::class.java)?.intimacies?.associateBy { it.targetUid }

    fun queryUserCouplesPrivilege(targetUid: Long, callback: (FindYouPrivilege.QueryUserCouplesPResp?) -> Unit) =
        call("findYouPrivilege", "queryUserCouplesPrivilege", FindYouPrivilege.QueryUserCouplesPReq().apply { this.targetUid = targetUid },
            FindYouPrivilege.QueryUserCouplesPResp::class.java, callback)

    /**
     * Suspends and returns the relation response, or null when the call failed.
     */
    suspend fun queryMatchMakerRelation(targetUid: Long) =
        await("girgirRelation", "queryMatchMakerRelation", GirgirRelation.QueryMatchMakerRelationReq().apply { this.targetUid = targetUid },
            GirgirRelation.QueryMatchMakerRelationResp::class.java)

    /**
     * Unlike queryImTopics, the result lands in topicList and nothing is returned. A failed call
     * leaves topicList as it was.
     */
    fun queryAllImTopicListV2(type: Int, maxNum: Int) =
        call("spfImdock", "queryAllImTopicListV2", GirgirNotice.QueryAllImTopicListV2Req().apply { this.type = type; this.maxNum = maxNum },
            GirgirNotice.QueryAllImTopicListV2Resp::class.java) { resp -> resp?.let { topicList.value = it.topics.toList() } }

    /**
     * Sends the same request as queryAllImTopicListV2 but suspends and returns the topics
     * directly. A failure gives an empty list, which cannot be told from a user with no topics,
     * and topicList is not touched.
     */
    suspend fun queryImTopics(type: Int, maxNum: Int): List<GirgirNotice.CustomizeImTopicV1> =
        await("spfImdock", "queryAllImTopicListV2", GirgirNotice.QueryAllImTopicListV2Req().apply { this.type = type; this.maxNum = maxNum },
            GirgirNotice.QueryAllImTopicListV2Resp::class.java)?.topics?.toList() ?: emptyList()

    /**
     * Only the progress message is passed on; a failed call gives null.
     */
    fun getFlippedMissionProgressInfo(targetUid: Long, callback: (SpfMission.MissionProgressMsg?) -> Unit) =
        call("spfMission", "getFlippedMissionProgress", SpfMission.GetFlippedMissionProgressReq().apply { this.targetUid = targetUid },
            SpfMission.GetFlippedMissionProgressResp::class.java) { callback(it?.progressMsg) }

    fun queryIMGames(type: Int, callback: (GirgirLiveplay.QueryIMGamesResp?) -> Unit) =
        call("girgirLiveplay", "queryIMGames", GirgirLiveplay.QueryIMGamesReq().apply { this.type = type },
            GirgirLiveplay.QueryIMGamesResp::class.java, callback)

    /**
     * Bypasses call to keep the server's message. Success passes the response's message, a failure
     * passes the server's text or an empty string, and an error passes the exception's message.
     */
    fun inviteGuard(targetUid: Long, callback: (Boolean, String) -> Unit) {
        val pack = request("girgirGuard", "inviteGuard", Guard.InviteGuardReq().apply { this.targetUid = targetUid })
        GirGirRpcService.request<Guard.InviteGuardResp>(pack, Guard.InviteGuardResp::class.java, { callback(true, it.message) },
            { _, msg -> callback(false, msg ?: "") }, { callback(false, it.message ?: "") })
    }

    /** 实名校验通过后开通与 [targetUid] 的亲密聊；被拒时 [callback] 得到 null 和服务端的原因 */
    fun openFlippedChat(targetUid: Long, callback: (FindYouPrivilege.OpenFlippedChatResp?, String?) -> Unit) =
        GirGirRpcService.request<FindYouPrivilege.OpenFlippedChatResp>(request("findYouPrivilege", "openFlippedChat", FindYouPrivilege.OpenFlippedChatReq().apply { this.targetUid = targetUid }),
            FindYouPrivilege.OpenFlippedChatResp::class.java, { callback(it, null) }, { _, msg -> callback(null, msg) }, { callback(null, it.message) })

    fun getFlippedChatConfig(targetUid: Long, callback: (FindYouPrivilege.GetFlippedChatConfigResp?) -> Unit) =
        call("findYouPrivilege", "getFlippedChatConfig", FindYouPrivilege.GetFlippedChatConfigReq().apply { this.targetUid = targetUid },
            FindYouPrivilege.GetFlippedChatConfigResp::class.java, callback)

    /**
     * Only the flippedChat field is passed on; it is null at least when the call failed.
     */
    fun getFlippedChat(targetUid: Long, callback: (FindYouPrivilege.FlippedChat?) -> Unit) =
        call("findYouPrivilege", "getFlippedChat", FindYouPrivilege.GetFlippedChatReq().apply { this.targetUid = targetUid },
            FindYouPrivilege.GetFlippedChatResp::class.java) { callback(it?.flippedChat) }

    /**
     * Passes empty lambdas to ServiceRequest.execute, so the caller reads the outcome only from
     * the returned ServiceResult.
     */
    suspend fun queryTargetGuardMeInfo(targetUid: Long): ServiceResult<Guard.QueryTargetGuardMeInfoResp> =
        ServiceRequest.execute(request("girgirGuard", "queryTargetGuardMeInfo", Guard.QueryTargetGuardMeInfoReq().apply { this.targetUid = targetUid }),
            {}, { _, _ -> }, {})

    suspend fun queryGuardPanel(targetUid: Long): ServiceResult<Guard.QueryGuardPanelResp> =
        ServiceRequest.execute(request("girgirGuard", "queryGuardPanel", Guard.QueryGuardPanelReq().apply { this.targetUid = targetUid }),
            {}, { _, _ -> }, {})

    fun queryGuardRelation(targetUid: Long, type: Int, callback: (Guard.QueryGuardRelationResp?) -> Unit) =
        call("girgirGuard", "queryGuardRelation", Guard.QueryGuardRelationReq().apply { this.targetUid = targetUid; this.type = type },
            Guard.QueryGuardRelationResp::class.java, callback)

    /** 点了“想你”消息：callback 得到是否成功 */
    fun missYouClick(targetUid: Long, callback: (Boolean) -> Unit) =
        call("spfImdock", "missYouClick", SpfImdock.MissYouClickReq().apply { this.targetUid = targetUid },
            SpfImdock.MissYouClickResp::class.java) { callback(it != null) }

    /**
     * The record id goes into videoMsgRecordId. The callback gets the response as it is, or null
     * after a logged failure.
     */
    fun deduceVideoImIncome(recordId: Long, senderUid: Long, callback: (SpfImdock.DeduceVideoImIncomeResp?) -> Unit) =
        call("spfImdock", "deduceVideoImIncome", SpfImdock.DeduceVideoImIncomeReq().apply { videoMsgRecordId = recordId; this.senderUid = senderUid },
            SpfImdock.DeduceVideoImIncomeResp::class.java, callback)

    /**
     * Every outcome resumes with a VoucherExchangeResult: success with the response message,
     * failure with the server's text, error with the exception message. Callers therefore check
     * isSuccess and read desc.
     */
    suspend fun videoVoucherExchangeInIm(uuid: String): VoucherExchangeResult = suspendCoroutine { continuation ->
        val pack = request("spfImdock", "videoVoucherExchangeInIm", SpfImdock.VideoVoucherExchangeInImReq().apply { this.uuid = uuid })
        GirGirRpcService.request<SpfImdock.VideoVoucherExchangeInImResp>(pack, SpfImdock.VideoVoucherExchangeInImResp::class.java,
            { continuation.resume(VoucherExchangeResult(true, it.message)) }, { _, msg -> continuation.resume(VoucherExchangeResult(false, msg)) },
            { continuation.resume(VoucherExchangeResult(false, it.message)) })
    }

    /**
     * The callback also receives the request built here, so the caller knows which target the
     * answer is for. On failure the callback is not called at all.
     */
    fun queryImInterceptStatusReq(targetUid: Long, callback: (SpfImdock.QueryImInterceptStatusReq, SpfImdock.QueryImInterceptStatusResp) -> Unit) {
        val req = SpfImdock.QueryImInterceptStatusReq().apply { this.targetUid = targetUid }
        call("spfImdock", "queryImInterceptStatus", req, SpfImdock.QueryImInterceptStatusResp::class.java) { it?.let { callback(req, it) } }
    }

    suspend fun checkFlippedChatInviteReq(targetUid: Long): RequestResult<SpfImdock.CheckFlippedChatInviteResp> =
        result("checkFlippedChatInvite", SpfImdock.CheckFlippedChatInviteReq().apply { this.targetUid = targetUid }, SpfImdock.CheckFlippedChatInviteResp::class.java)

    suspend fun sendInviteImMsg(targetUid: Long): RequestResult<SpfImdock.SendInviteImMsgResp> =
        result("sendInviteImMsg", SpfImdock.SendInviteImMsgReq().apply { this.targetUid = targetUid }, SpfImdock.SendInviteImMsgResp::class.java)

    /** 服务端存着的与 [targetUid] 的消息，[msgId] 之前的（0 从最新起） */
    fun queryHistoryImReq(targetUid: Long, msgId: Long, cursor: String, success: (List<Msg>) -> Unit, error: (Error?) -> Unit) {
        val pack = request("spfImdock", "queryHistoryIm", SpfImdock.QueryHistoryImReq().apply { this.targetUid = targetUid; this.msgId = msgId; this.cursor = cursor })
        // Each returned item becomes a Msg through the remote data source's toMsg, keeping the
        // server's uuid and time. This lets IMDataRepository.insertHistory drop messages already
        // stored (matched by uuid) and order the rest by time. A server failure becomes an Error
        // with its own code, and an exception becomes code -1.
        GirGirRpcService.request<SpfImdock.QueryHistoryImResp>(pack, SpfImdock.QueryHistoryImResp::class.java, { resp ->
            success(resp.msgs.map { im -> IMDataRepository.remote.toMsg(targetUid, im.fromUid, im.toUid, im.text).apply { uuid = im.uuid; insertTime = im.time } })
        }, { code, msg -> error(Error(code, msg)) }, { error(Error(-1, it.message)) })
    }

    /**
     * Wraps one spfImdock call: success carries the response, a server failure carries its code
     * and message, and an exception carries code -1 and its message. The server is fixed here, so
     * only spfImdock functions can go through it.
     */
    private suspend fun <T : MessageNano> result(function: String, req: MessageNano, type: Class<T>): RequestResult<T> = suspendCoroutine { continuation ->
        GirGirRpcService.request<T>(request("spfImdock", function, req), type, { continuation.resume(RequestResult.Success(it)) },
            { code, msg -> continuation.resume(RequestResult.Error(code, msg)) }, { continuation.resume(RequestResult.Error(-1, it.message)) })
    }

    /**
     * Suspends until call reports back. Since call turns every failure into null, the result is
     * null on any failure.
     */
    private suspend fun <T : MessageNano> await(service: String, function: String, req: MessageNano, type: Class<T>): T? =
        suspendCoroutine { continuation -> call(service, function, req, type) { continuation.resume(it) } }

    /**
     * Both failure paths log the service and function name and then hand the callback null, so
     * callbacks see the same null for every kind of failure.
     */
    private fun <T : MessageNano> call(service: String, function: String, req: MessageNano, type: Class<T>, callback: (T?) -> Unit) =
        GirGirRpcService.request<T>(request(service, function, req), type, callback, { code, msg ->
            Logger.w(TAG, "$service.$function failed: $code $msg")
            callback(null)
        }, {
            Logger.w(TAG, "$service.$function error: ${it.message}")
            callback(null)
        })

    private fun request(service: String, function: String, req: MessageNano) = RpcRequest().apply {
        serverName = service
        functionName = function
        reqParam = req
    }
}
