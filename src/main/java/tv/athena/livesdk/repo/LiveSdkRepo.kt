/*
 * Sends live-room, channel, interconnect and stream-config requests as RPCs through one shared
 * IRPCService. Each method fills a nano protobuf request, builds headers through buildHeaders,
 * packs service name, function name, context and serialized bytes into an RPCParam with 2 retries
 * and a 30 * 1000 timeout, logs the send time and dispatches with a success and a failure
 * callback. Callback methods return at once and report through ILiveCallback. Suspend methods park
 * on suspendCancellableCoroutine until a callback resumes them with a response-or-Code pair, then
 * map it and drive HeartBeatRepo. setRpcService must run first, since every dispatch is skipped
 * while rpcService is null.
 */
package tv.athena.livesdk.repo

import com.google.protobuf.nano.MessageNano
import com.irpcservice.Code
import com.irpcservice.IRPCService
import com.irpcservice.RPCParam
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientStreammanageSimply
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.athena.live.ILiveCallback
import tv.athena.live.LiveCallback
import tv.athena.livesdk.Ko
import tv.athena.livesdk.LiveSdk

/**
 * Configuration lives in plain vars with no locking, and every method reads them at call time, so
 * a provider or service set later is seen only by requests built after it.
 */
object LiveSdkRepo {

    /**
     * Supplies the per-request context string; while it is null the context getter falls back to a
     * clock-based value.
     */
    var contextProvider: (() -> String)? = null

    /**
     * Target of every dispatch. While it is null, each rpcService?.rpc call is skipped, so
     * callback methods never call back and suspend methods stay suspended until their coroutine is
     * cancelled.
     */
    private var rpcService: IRPCService? = null

    /**
     * Optional source of the base header map. buildHeaders writes lpf_topSid into whatever map
     * this returns, and starts from a new LinkedHashMap when the provider is null or returns null.
     */
    private var headersProvider: (() -> MutableMap<String, String>?)? = null

    /**
     * Evaluated afresh on every read, so each RPCParam gets its own value. Without a provider it
     * is System.currentTimeMillis() as decimal text, so two requests built in the same millisecond
     * share the same context.
     */
    val context: String
        get() = contextProvider?.invoke() ?: System.currentTimeMillis().toString()

    /**
     * Passing null clears the provider, after which buildHeaders starts every request from an
     * empty map.
     */
    fun setHeadersProvider(provider: (() -> MutableMap<String, String>?)?) {
        headersProvider = provider
    }

    /**
     * Replaces the service for all later requests; requests already dispatched were handed to the
     * previous instance's rpc and stay with it.
     */
    fun setRpcService(service: IRPCService) {
        rpcService = service
    }

    /**
     * Returns the current service, or null while setRpcService has not run.
     */
    fun getRpcService(): IRPCService? {
        return rpcService
    }

    /**
     * 按角色获取频道成员
     */
    fun getChannelUserByRole(
        cid: Long,
        callback: ILiveCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp>?
    ) {
        // The roles array is fixed at 150, 200 and 255 on every call, so callers cannot change the
        // set; the Long cid is sent as its decimal string in sid.
        val req = Lpfm2ClientChannel.GetChannelUserByRoleReq().apply {
            this.sid = cid.toString()
            roles =
                intArrayOf(150, 200, 255)
        }
        // The Long overload turns cid into text, so the lpf_topSid header carries the same digits
        // as req.sid.
        val buildHeaders = buildHeaders(cid)
        // Same RPC shape as every other method here: a service name and function name, the shared
        // context, headers, the request serialized by MessageNano.toByteArray, 2 retries and a
        // timeout of 30 * 1000 = 30000.
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("getChannelUserByRole")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        // start is read just before dispatch, written into the log line and handed to both
        // callbacks together with the tag, service and function names, so the log and the
        // callbacks share one timestamp.
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel getChannelUserByRole $start $req")
        // Returns without waiting. The outcome reaches callback only through the success or
        // failure wrapper, and a null callback is passed into both wrappers as null.
        rpcService?.rpc(
            rpcParam,
            GetChannelUserByRoleSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "getChannelUserByRole",
                start,
                callback
            ),
            GetChannelUserByRoleFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "getChannelUserByRole",
                start,
                callback
            )
        )
    }

    /**
     * 公共请求头，topSid 非空时带上 lpf_topSid
     */
    fun buildHeaders(sid: String? = null): MutableMap<String, String> {
        // This method does not copy the provider's map, so the lpf_topSid entry below is written
        // into the very map the provider returned.
        val headers = headersProvider?.invoke() ?: LinkedHashMap()
        // Null and "" both skip the header, so the no-argument form sends only provider headers;
        // for example sid "12345" adds lpf_topSid = "12345".
        if (!sid.isNullOrEmpty()) {
            headers["lpf_topSid"] = sid
        }
        return headers
    }

    fun buildHeaders(sid: Long?): MutableMap<String, String> {
        // toString gives the decimal digits, e.g. 12345L becomes "12345", before delegating to the
        // String form; a null sid becomes the text "null", which is non-empty, so the header is
        // still added with that text.
        val stringSid = sid.toString()
        return buildHeaders(stringSid)
    }

    /**
     * Member extension, so sid.toHeaders() is callable only where LiveSdkRepo is the receiver in
     * scope, such as inside with(LiveSdkRepo); a null or empty receiver yields headers without
     * lpf_topSid.
     */
    fun String?.toHeaders(): MutableMap<String, String> {
        return buildHeaders(this)
    }

    /**
     * disableUserText
     *
     * @param cid String
     * @param callback ILiveCallback<Lpfm2ClientChannel.DisableUserTextResp>?
     */
    fun disableUserText(
        cid: String,
        uid: LongArray,
        reason: Int,
        notice: String,
        callback: ILiveCallback<Lpfm2ClientChannel.DisableUserTextResp>?
    ) {
        // The channel id goes into sessionId while the same cid keys the header. uid is the whole
        // LongArray, so one call can name several users, and reason and notice are forwarded
        // unchanged.
        val req = Lpfm2ClientChannel.DisableUserTextReq().apply {
            sessionId = cid
            userId = uid
            this.reason = reason
            this.notice = notice
        }
        // Uses the String overload, so an empty cid sends no lpf_topSid header while still being
        // set as sessionId.
        val buildHeaders = buildHeaders(cid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("disableUserText")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()

        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel disableUserText $start $req")
        rpcService?.rpc(
            rpcParam,
            DisableUserTextSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "disableUserText",
                start,
                callback
            ),
            DisableUserTextFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "disableUserText",
                start,
                callback
            )
        )
    }

    /**
     * 开播
     *
     * @param sid Long 频道ID
     * @return Ko<Lpfm2ClientLivepublish.StartLiveResp>
     */
    suspend fun startLive(
        sid: Long,
        title: String,
        uploadCoverUrl: String,
        liveBzType: Int,
        mediaType: Int,
        interconnectPosition: IntArray?,
        liveMode: Int,
        channelType: Int,
        extend: String
    ): Ko<Lpfm2ClientLivepublish.StartLiveResp> {
        // Every parameter is copied onto the request as given; interconnectPosition may be null
        // and is assigned as null.
        val req = Lpfm2ClientLivepublish.StartLiveReq().apply {
            this.sid = sid
            this.title = title
            this.uploadCoverUrl = uploadCoverUrl
            this.liveBzType = liveBzType
            this.mediaType = mediaType
            this.interconnectPosition = interconnectPosition
            this.liveMode = liveMode
            this.channelType = channelType
            this.extend = extend
        }
        // Headers are built before suspending, outside the block that builds the RPCParam, and
        // carry sid as lpf_topSid.
        val buildHeaders = buildHeaders(sid)

        // The continuation it is handed to both callbacks, and the coroutine resumes only when one
        // of them resumes it with a pair of response and Code, or when the caller is cancelled.
        // The code below treats a null response as failure and then reads the Code.
        val (rsp, error) = suspendCancellableCoroutine<Pair<Lpfm2ClientLivepublish.StartLiveResp?, Code>> {

            // Built inside the suspend block, so context is read only once the coroutine is about
            // to wait.
            val rpcParam = RPCParam.Builder("lpfm2LivePublish")
                .setContext(context)
                .setFuncName("startLive")
                .setHeaders(buildHeaders)
                .setProtoData(MessageNano.toByteArray(req))
                .setRetryTimes(2)
                .setTimeout(30 * 1000)
                .build()

            val start = System.currentTimeMillis()
            LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish startLive $start $req")

            // StartLiveResumeCallback receives the continuation twice and StartLiveCallback once,
            // both with a null ILiveCallback; the result comes back only as this method's return
            // value.
            rpcService?.rpc(
                rpcParam,
                StartLiveResumeCallback(
                    "LiveSdkRepo",
                    "lpfm2LivePublish",
                    "startLive",
                    start,
                    null,
                    it,
                    it
                ),
                StartLiveCallback("LiveSdkRepo", "lpfm2LivePublish", "startLive", start, null, it)
            )
        }
        // Three outcomes: a response with baseResp.code 0, a response with any other code, or no
        // response at all.
        return if (rsp != null) {

            val respHeader = rsp.baseResp

            // Only code 0 counts as success. Any other value, negative included, goes to
            // KoHelper.fromBaseResp without touching the heartbeat.
            if (respHeader.code == 0) {

                // The heartbeat is started with the sid and liveBzType echoed in rsp.liveInfo
                // rather than the request's values, plus 0L as the third argument, and only after
                // the server accepts the start.
                HeartBeatRepo.startLiveHeartBeat(rsp.liveInfo.sid.toString(), rsp.liveInfo.liveBzType, 0L)

                Ko.Success(rsp)
            } else {
                // The non-zero baseResp is handed to KoHelper.fromBaseResp, whose result becomes
                // the return value.
                KoHelper.fromBaseResp(respHeader)
            }
        } else {
            // 取消心跳
            HeartBeatRepo.stopLiveHeartBeat()
            // Reached after stopLiveHeartBeat on the branch where no response arrived; error is
            // the Code delivered alongside the null response.
            KoHelper.fromCode(error)
        }
    }

    /**
     * 结束直播
     */
    fun endLive(endLiveSid: Long, liveTitle: String, callback: ILiveCallback<Lpfm2ClientLivepublish.EndLiveResp>?) {
        // endLiveSid is sent as topSid and also keys the header. No heartbeat call is made here,
        // unlike startLive.
        val req = Lpfm2ClientLivepublish.EndLiveReq().apply {
            this.topSid = endLiveSid
            this.liveTitle = liveTitle
        }
        val buildHeaders = buildHeaders(endLiveSid)
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("endLive")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish endLive $start $req")
        rpcService?.rpc(
            rpcParam,
            EndLiveSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "endLive",
                start,
                callback
            ),
            EndLiveFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "endLive",
                start,
                callback
            )
        )
    }

    /**
     * 获取公屏公告
     *
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp>?
     */
    fun getPublicScreenNotice(callback: ILiveCallback<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp>?) {
        val req = Lpfm2ClientLivepublish.GetPublicScreenNoticeReq()
        // Called without a sid, so only provider headers are sent, with no lpf_topSid, and the
        // request carries no fields at all.
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("getPublicScreenNotice")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish getPublicScreenNotice $start $req")
        rpcService?.rpc(rpcParam,
            GetPublicScreenNoticeSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getPublicScreenNotice",
                start,
                callback
            ),
            GetPublicScreenNoticeFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getPublicScreenNotice",
                start,
                callback
            )
        )
    }

    /**
     * 更新直播间信息
     *
     * @param sid Long 频道ID
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.UpdateLiveInfoResp>?
     */
    fun updateLiveInfo(
        sid: Long,
        updateInfo: Array<Lpfm2ClientLivepublish.LiveUpdateInfo>,
        callback: ILiveCallback<Lpfm2ClientLivepublish.UpdateLiveInfoResp>?
    ) {
        // updateInfo is placed on the request as the same array, but MessageNano.toByteArray
        // serializes it while the RPCParam is built below, so edits made after this method returns
        // do not reach this request.
        val req = Lpfm2ClientLivepublish.UpdateLiveInfoReq().apply {
            this.topSid = sid
            this.liveList = updateInfo
        }
        val buildHeaders = buildHeaders(sid)
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("updateLiveInfo")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish updateLiveInfo $start $req")

        rpcService?.rpc(rpcParam,
            UpdateLiveInfoSuccessCallback("LiveSdkRepo", "lpfm2LivePublish", "updateLiveInfo", start, callback),
            UpdateLiveInfoFailureCallback("LiveSdkRepo", "lpfm2LivePublish", "updateLiveInfo", start, callback)
        )

    }

    /**
     * 获取在线用户列表
     *
     * @param topSid Long 频道ID
     * @param callback ILiveCallback<Lpfm2ClientChannel.GetOnlineUserListResp>?
     */
    fun getOnlineUserList(topSid: Long, lastUid: Int, count: Int, callback: ILiveCallback<Lpfm2ClientChannel.GetOnlineUserListResp>?) {
        // topSid is sent as text in sessionId; lastUid and count are forwarded unchanged, and
        // their paging meaning is left to the server.
        val req = Lpfm2ClientChannel.GetOnlineUserListReq().apply {
            this.sessionId = topSid.toString()
            this.lastUid = lastUid
            this.count = count
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("getOnlineUserList")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel getOnlineUserList $start $req")

        rpcService?.rpc(rpcParam,
            GetOnlineUserListSuccessCallback("LiveSdkRepo", "lpfm2Channel", "getOnlineUserList", start, callback),
            GetOnlineUserListFailureCallback("LiveSdkRepo", "lpfm2Channel", "getOnlineUserList", start, callback)
        )

    }

    /**
     * 开麦 闭麦
     *
     * @param topSid Long 频道ID
     * @param callback ILiveCallback<Lpfm2ClientInterconnect.UpdateAudioStatusResp>?
     */
    fun updateAudioStatus(
        topSid: Long,
        uid: Long,
        status: Int,
        callback: ILiveCallback<Lpfm2ClientInterconnect.UpdateAudioStatusResp>?
    ) {
        // uid and status are forwarded unchanged, and the headers are keyed by topSid.
        val req = Lpfm2ClientInterconnect.UpdateAudioStatusReq().apply {
            this.topSid = topSid
            this.uid = uid
            this.status = status
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("updateAudioStatus")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect updateAudioStatus $start $req")

        rpcService?.rpc(rpcParam,
            UpdateAudioStatusSuccessCallback("LiveSdkRepo", "lpfm2Interconnect", "updateAudioStatus", start, callback),
            UpdateAudioStatusFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "updateAudioStatus", start, callback)
        )

    }

    /**
     * 被邀请方应答连麦邀请
     *
     * @param topSid Long 频道ID
     * @param callback ILiveCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>?
     */
    fun replyInviteInterconnect(
        topSid: Long,
        isAgree: Boolean,
        replyInviteBean: Lpfm2ClientInterconnect.InviteUserInfo,
        bizType: Int,
        screenLayout: IntArray = intArrayOf(),
        mediaType: Int = 0,
        autoReject: Boolean = false,
        extInfo: String? = "",
        callback: ILiveCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>? = null
    ) {
        // Defaulted parameters are copied too, so a caller who omits them still sends an empty
        // screenLayout, mediaType 0, autoReject false and extInfo "".
        val req = Lpfm2ClientInterconnect.ReplyInviteInterconnectReq().apply {
            this.topSid = topSid
            this.isAgree = isAgree
            this.replyInviteBean = replyInviteBean
            this.bizType = bizType
            this.autoReject = autoReject
            this.screenLayout = screenLayout
            this.mediaType = mediaType
            this.extInfo = extInfo
        }
        // Called without a sid even though topSid is known, so no lpf_topSid header is sent;
        // replyInviteInterconnectSuspend does the same.
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("replyInviteInterconnect")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect replyInviteInterconnect $start $req")
        // Besides the common arguments, the success wrapper also receives isAgree, topSid and
        // bizType; the failure wrapper gets only the common ones.
        rpcService?.rpc(
            rpcParam,
            ReplyInviteInterconnectSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Interconnect",
                "replyInviteInterconnect",
                start,
                callback,
                isAgree,
                topSid,
                bizType
            ),
            ReplyInviteInterconnectFailureCallback(
                "LiveSdkRepo",
                "lpfm2Interconnect",
                "replyInviteInterconnect",
                start,
                callback
            )
        )
    }

    /**
     * 邀请连麦者
     * @param topSid top主频道。用户连麦信息维护在主频道
     * @param targetUid 被邀请者uid
     * @param isCancel isCancel
     * @param callback ILiveCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>?
     */
    fun inviteInterconnect(
        topSid: Long,
        targetUid: Long,
        targetSid: Long,
        screenLayout: IntArray,
        bizType: Int,
        mediaType: Int,
        isCancel: Boolean,
        extInfo: String?,
        callback: ILiveCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>?
    ) {
        // targetSid maps to targetTopSid. A cancel is the same request shape as an invite, with
        // only isCancel differing.
        val req = Lpfm2ClientInterconnect.InviteInterconnectReq().apply {
            this.topSid = topSid
            this.targetUid = targetUid
            this.targetTopSid = targetSid
            this.isCancel = isCancel
            this.bizType = bizType
            this.mediaType = mediaType
            this.screenLayout = screenLayout
            this.extInfo = extInfo
        }
        // Headers are keyed by topSid here, whereas inviteInterconnectSuspend builds them without
        // any sid.
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("inviteInterconnect")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect inviteInterconnect $start $req")

        // The success wrapper additionally receives isCancel, topSid and bizType; the failure
        // wrapper gets only the common arguments.
        rpcService?.rpc(rpcParam,
            InviteInterconnectSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Interconnect",
                "inviteInterconnect",
                start,
                callback, isCancel, topSid, bizType
            ),
            InviteInterconnectFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "inviteInterconnect", start, callback)
        )
    }

    /**
     * 邀请连麦者
     * @param sid top主频道。用户连麦信息维护在主频道
     * @param inviteUid 被邀请者uid
     * @param isCancelInvite 是否取消邀请
     * @return Ko<Lpfm2ClientInterconnect.InviteInterconnectResp>
     */
    suspend fun inviteInterconnectSuspend(
        sid: Long,
        inviteUid: Long,
        inviteSid: Long,
        position: IntArray,
        businessType: Int,
        mediaType: Int,
        isCancelInvite: Boolean,
        extend: String?
    ): Ko<Lpfm2ClientInterconnect.InviteInterconnectResp> {
        // Same request as inviteInterconnect with renamed parameters: sid to topSid, inviteUid to
        // targetUid, inviteSid to targetTopSid, position to screenLayout, businessType to bizType
        // and extend to extInfo.
        val req = Lpfm2ClientInterconnect.InviteInterconnectReq().apply {
            this.topSid = sid
            this.targetUid = inviteUid
            this.targetTopSid = inviteSid
            this.isCancel = isCancelInvite
            this.bizType = businessType
            this.mediaType = mediaType
            this.screenLayout = position
            this.extInfo = extend
        }

        // No sid is passed, so this request carries only provider headers.
        val buildHeaders = buildHeaders()

        // Suspends until one of the two callbacks resumes the continuation, then splits the pair
        // into the response and the Code.
        val (rsp, error) = suspendCancellableCoroutine<Pair<Lpfm2ClientInterconnect.InviteInterconnectResp?, Code>> {

            val rpcParam = RPCParam.Builder("lpfm2Interconnect")
                .setContext(context)
                .setFuncName("inviteInterconnect")
                .setHeaders(buildHeaders)
                .setProtoData(MessageNano.toByteArray(req))
                .setRetryTimes(2)
                .setTimeout(30 * 1000)
                .build()

            val start = System.currentTimeMillis()
            LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect inviteInterconnect $start $req")

            // Both callbacks get a null ILiveCallback; the continuation is the only path back to
            // this method.
            rpcService?.rpc(
                rpcParam,
                InviteInterconnectResumeCallback(
                    "LiveSdkRepo",
                    "lpfm2Interconnect",
                    "inviteInterconnect",
                    start,
                    null,
                    it,
                    it
                ),
                InviteInterconnectCallback("LiveSdkRepo", "lpfm2Interconnect", "inviteInterconnect", start, null, it)
            )
        }
        // A non-null response with code 0 is the only case that touches the heartbeat.
        return if (rsp != null) {

            val respHeader = rsp.baseResp

            if (respHeader.code == 0) {

                // With code 0 and isCancelInvite true, the heartbeat is stopped. With false, it is
                // started for the request's sid and businessType with 0L, not for values taken
                // from the response.
                if (isCancelInvite) {
                    HeartBeatRepo.stopLiveHeartBeat()
                } else {
                    HeartBeatRepo.startLiveHeartBeat(sid.toString(), businessType, 0L)
                }

                Ko.Success(rsp)
            } else {
                KoHelper.fromBaseResp(respHeader)
            }
        } else {
            // With no response, the Code goes to KoHelper.fromCode and the heartbeat is left as it
            // was, unlike startLive, which stops it on this branch.
            KoHelper.fromCode(error)
        }
    }

    /**
     * 更改直播间属性
     * @param topSid 频道ID
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp>?
     */
    fun changeLiveRoomType(
        topSid: Long,
        roomType: Int,
        mediaType: Int,
        mobileType: Int,
        liveBzType: Int,
        extend: String,
        callback: ILiveCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp>?
    ) {
        // All six fields are forwarded unchanged, and the headers are keyed by topSid.
        val req = Lpfm2ClientLivepublish.ChangeLiveRoomTypeReq().apply {
            this.topSid = topSid
            this.roomType = roomType
            this.mediaType = mediaType
            this.mobileType = mobileType
            this.liveBzType = liveBzType
            this.extend = extend
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("changeLiveRoomType")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish changeLiveRoomType $start $req")

        rpcService?.rpc(
            rpcParam,
            ChangeLiveRoomTypeSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "changeLiveRoomType",
                start,
                callback
            ),
            ChangeLiveRoomTypeFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "changeLiveRoomType",
                start,
                callback
            )
        )
    }

    /**
     * 获取当前直播状态
     * @param screenLayout 请求的mic列
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp>?
     */
    fun getLastLiveInfo(
        screenLayout: IntArray,
        callback: ILiveCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp>?
    ) {
        // screenLayout is the only field; an empty array is sent as an empty array.
        val req = Lpfm2ClientLivepublish.GetLastLiveInfoReq().apply { this.screenLayout = screenLayout }
        // Called without a sid, since the request names no channel, so no lpf_topSid header is
        // sent.
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("getLastLiveInfo")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish getLastLiveInfo $start $req")

        rpcService?.rpc(rpcParam,
            GetLastLiveInfoSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getLastLiveInfo",
                start,
                callback
            ),
            GetLastLiveInfoFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getLastLiveInfo",
                start,
                callback
            )
        )
    }

    /**
     * 进入频道
     * @param sid String
     * @param password String
     * @param token String
     * @param forceExitLastChannel Boolean
     * @param extend String
     * @return Ko<Lpfm2ClientChannel.EnterChannelResp>
     */
    suspend fun enterChannel(
        sid: String,
        password: String,
        token: String,
        forceExitLastChannel: Boolean,
        extend: String
    ): Ko<Lpfm2ClientChannel.EnterChannelResp> {
        // password and token travel only in the serialized request body; sid alone is used for the
        // headers.
        val req = Lpfm2ClientChannel.EnterChannelReq().apply {
            this.sid = sid
            this.password = password
            this.token = token
            this.forceExitLastChannel = forceExitLastChannel
            this.extend = extend
        }

        // String overload, so an empty sid leaves out lpf_topSid.
        val buildHeaders = buildHeaders(sid)

        // Waits for a callback to resume the continuation with a response-or-Code pair; cancelling
        // the caller also ends the wait.
        val (rsp, error) = suspendCancellableCoroutine<Pair<Lpfm2ClientChannel.EnterChannelResp?, Code>> {

            val rpcParam = RPCParam.Builder("lpfm2Channel")
                .setContext(context)
                .setFuncName("enterChannel")
                .setHeaders(buildHeaders)
                .setProtoData(MessageNano.toByteArray(req))
                .setRetryTimes(2)
                .setTimeout(30 * 1000)
                .build()

            val start = System.currentTimeMillis()
            // 请求里带有密码和 token，日志只记频道号
            LiveSdk.log("LiveSdkRepo", "req lpfm2Channel enterChannel $start sid=$sid")

            // EnterChannelResumeCallback and EnterChannelCallback both receive the continuation,
            // and neither receives a user callback.
            rpcService?.rpc(
                rpcParam,
                EnterChannelResumeCallback(
                    "LiveSdkRepo",
                    "lpfm2Channel",
                    "enterChannel",
                    start,
                    null,
                    it,
                    it
                ),
                EnterChannelCallback("LiveSdkRepo", "lpfm2Channel", "enterChannel", start, null, it)
            )
        }
        // With a response, HeartBeatRepo.开始 is called with rsp.channelInfo.sid on code 0, and
        // HeartBeatRepo.停止 on any other code. Either way the response itself is returned as
        // Ko.Success.
        return if (rsp != null) {

            if (rsp.baseResp.code == 0) {
                HeartBeatRepo.开始(rsp.channelInfo.sid)
            } else {
                HeartBeatRepo.停止()
            }

            Ko.Success(rsp)
        } else {
            // Without a response, HeartBeatRepo.停止 runs before the Code is converted by
            // KoHelper.fromCode.
            HeartBeatRepo.停止()
            KoHelper.fromCode(error)
        }
    }

    /**
     * 退出频道
     * @param sid String
     * @param extend String
     * @param callback ILiveCallback<Lpfm2ClientChannel.ExitChannelResp>?
     */
    fun exitChannel(
        sid: String,
        extend: String,
        callback: ILiveCallback<Lpfm2ClientChannel.ExitChannelResp>?
    ) {
        // HeartBeatRepo.停止 runs first, before the request is built or sent, so it happens even
        // when rpcService is null or the exit call later fails.
        HeartBeatRepo.停止()

        val req = Lpfm2ClientChannel.ExitChannelReq().apply {
            this.sid = sid
            this.extend = extend
        }
        val buildHeaders = buildHeaders(sid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("exitChannel")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel exitChannel $start $req")

        rpcService?.rpc(
            rpcParam,
            ExitChannelSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "exitChannel",
                start,
                callback
            ),
            ExitChannelFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "exitChannel",
                start,
                callback
            )
        )
    }

    /**
     * 获取是否被禁言
     * @param cid String
     * @param uid Long
     * @param callback ILiveCallback<Lpfm2ClientChannel.IsUserTextDisabledResp>?
     */
    fun isUserTextDisabled(
        cid: String,
        uid: Long,
        callback: ILiveCallback<Lpfm2ClientChannel.IsUserTextDisabledResp>?
    ) {
        // cid goes into marketSessionId here, not sessionId as in disableUserText, and uid is a
        // single Long rather than an array.
        val req = Lpfm2ClientChannel.IsUserTextDisabledReq().apply {
            this.marketSessionId = cid
            this.uid = uid
        }
        val buildHeaders = buildHeaders(cid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("isUserTextDisabled")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel isUserTextDisabled $start $req")

        rpcService?.rpc(
            rpcParam,
            IsUserTextDisabledSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "isUserTextDisabled",
                start,
                callback
            ),
            IsUserTextDisabledFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "isUserTextDisabled",
                start,
                callback
            )
        )
    }

    /**
     * 获取频道内被禁言的用户列表
     */
    fun getTextDisabledUserInfoList(
        topSid: String,
        callback: ILiveCallback<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp>?
    ) {
        // topSid is a String, so an empty value sends no lpf_topSid header while still being set
        // on the request.
        val req = Lpfm2ClientChannel.GetTextDisabledUserInfoListReq().apply {
            this.topSid = topSid
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("getTextDisabledUserInfoList")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel getTextDisabledUserInfoList $start $req")

        rpcService?.rpc(
            rpcParam,
            GetTextDisabledUserInfoListSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "getTextDisabledUserInfoList",
                start,
                callback
            ),
            GetTextDisabledUserInfoListFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "getTextDisabledUserInfoList",
                start,
                callback
            )
        )
    }

    /**
     * 解除禁言
     */
    fun enableUserText(
        topSid: String,
        uid: LongArray,
        uidType: Int,
        notice: String,
        callback: ILiveCallback<Lpfm2ClientChannel.EnableUserTextResp>?
    ) {
        // The request carries topSid, the uid array as given, and notice; several users can be
        // named in one call.
        val req = Lpfm2ClientChannel.EnableUserTextReq().apply {
            this.topSid = topSid
            this.uid = uid
            this.notice = notice
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("enableUserText")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel enableUserText $start $req")

        rpcService?.rpc(
            rpcParam,
            EnableUserTextSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "enableUserText",
                start,
                callback
            ),
            EnableUserTextFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "enableUserText",
                start,
                callback
            )
        )
    }

    /**
     * 踢出频道
     */
    fun kickUser(
        topSid: String,
        uid: LongArray,
        uidType: Int,
        notice: String,
        callback: ILiveCallback<Lpfm2ClientChannel.KickUserResp>?
    ) {
        // Same request shape as enableUserText, with uidType also set on the request and a uid
        // array that can name several users.
        val req = Lpfm2ClientChannel.KickUserReq().apply {
            this.topSid = topSid
            this.uid = uid
            this.uidType = uidType
            this.notice = notice
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("kickUser")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel kickUser $start $req")
        rpcService?.rpc(
            rpcParam,
            KickUserSuccessCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "kickUser",
                start,
                callback
            ),
            KickUserFailureCallback(
                "LiveSdkRepo",
                "lpfm2Channel",
                "kickUser",
                start,
                callback
            )
        )
    }

    /**
     * 获取公告
     *
     * @param topSid Long
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.GetNoticeResp>?
     */
    fun getNotice(topSid: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.GetNoticeResp>?) {
        // The Long topSid is both the request field and, as text, the lpf_topSid header.
        val req = Lpfm2ClientLivepublish.GetNoticeReq().apply {
            this.topSid = topSid
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("getNotice")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish getNotice $start $req")
        rpcService?.rpc(
            rpcParam,
            GetNoticeSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getNotice",
                start,
                callback
            ),
            GetNoticeFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "getNotice",
                start,
                callback
            )
        )
    }

    /**
     * 设置公告
     *
     * @param topSid Long
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.SetNoticeResp>?
     */
    fun setNotice(
        topSid: Long,
        notice: String,
        callback: ILiveCallback<Lpfm2ClientLivepublish.SetNoticeResp>?
    ) {
        // topSid is set on the request, but the headers below are built without it, so no
        // lpf_topSid is sent.
        val req = Lpfm2ClientLivepublish.SetNoticeReq().apply {
            this.topSid = topSid
            this.notice = notice
        }
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("setNotice")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish setNotice $start $req")
        rpcService?.rpc(
            rpcParam,
            SetNoticeSuccessCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "setNotice",
                start,
                callback
            ),
            SetNoticeFailureCallback(
                "LiveSdkRepo",
                "lpfm2LivePublish",
                "setNotice",
                start,
                callback
            )
        )
    }

    /**
     * 禁言 / 解除禁言
     *
     * @param sid String 频道ID
     * @param uid Long 目标用户
     * @param isMute Boolean 是否禁言
     * @param callback LiveCallback?
     */
    fun muteUser(
        sid: String,
        uid: Long,
        isMute: Boolean,
        callback: LiveCallback?
    ) {
        // Builds a one-element array holding uid, e.g. uid 42 gives [42], because disableUserText
        // and enableUserText take a LongArray.
        val targets = LongArray(1)
        for (i in 0 until targets.size) {
            targets[i] = uid
        }
        // isMute true calls disableUserText with reason 0 and notice "禁言"; false calls
        // enableUserText with uidType 0 and notice "解除". Each wraps the LiveCallback, and a null
        // callback is passed into its wrapper as null.
        if (isMute) {
            LiveSdk.repo().disableUserText(
                sid, targets, 0, "禁言",
                MuteUserCallback(callback)
            )
        } else {
            LiveSdk.repo().enableUserText(
                sid, targets, 0, "解除",
                UnmuteUserCallback(callback)
            )
        }
    }

    /**
     * 切换直播模式
     *
     * @param stopLiveSid Long 频道ID
     * @param callback ILiveCallback<Lpfm2ClientLivepublish.SwitchLiveModeResp>?
     */
    fun switchLiveMode(stopLiveSid: Long, liveMode: Int, callback: ILiveCallback<Lpfm2ClientLivepublish.SwitchLiveModeResp>?) {
        // stopLiveSid becomes topSid and keys the headers; liveMode is forwarded unchanged.
        val req = Lpfm2ClientLivepublish.SwitchLiveModeReq().apply {
            this.topSid = stopLiveSid
            this.liveMode = liveMode
        }
        val buildHeaders = buildHeaders(stopLiveSid)
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("switchLiveMode")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish switchLiveMode $start $req")

        rpcService?.rpc(rpcParam,
            SwitchLiveModeSuccessCallback("LiveSdkRepo", "lpfm2LivePublish", "switchLiveMode", start, callback),
            SwitchLiveModeFailureCallback("LiveSdkRepo", "lpfm2LivePublish", "switchLiveMode", start, callback)
        )
    }

    /**
     * 更新连麦媒体类型
     * @param topSid Long
     * @param callback ILiveCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp>?
     */
    fun updateMediaType(
        topSid: Long,
        type: Int,
        targetUid: Long,
        callback: ILiveCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp>?
    ) {
        // type and targetUid are forwarded as given, and the headers are keyed by topSid.
        val req = Lpfm2ClientInterconnect.UpdateMediaTypeReq().apply {
            this.topSid = topSid
            this.type = type
            this.targetUid = targetUid
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("updateMediaType")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect updateMediaType $start $req")

        rpcService?.rpc(rpcParam,
            UpdateMediaTypeSuccessCallback("LiveSdkRepo", "lpfm2Interconnect", "updateMediaType", start, callback),
            UpdateMediaTypeFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "updateMediaType", start, callback)
        )
    }

    /**
     * 更新频道
     * @param cid Long
     * @param name String
     * @param callback ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp>?
     */
    fun updateChannel(cid: Long, name: String, callback: ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp>?) {
        // A single ChannelInfoItem carries the new name with fieldID set to 25; it is the only
        // item sent in infoList.
        val chanelInfo = Lpfm2ClientChannel.ChannelInfoItem().apply {
            this.fieldID = 25
            this.name = name
        }

        // cid travels as decimal text in marketSessionId and, through the Long overload, as the
        // lpf_topSid header.
        val req = Lpfm2ClientChannel.UpdateChannelReq().apply {
            this.marketSessionId = cid.toString()
            this.infoList = arrayOf(chanelInfo)
        }
        val buildHeaders = buildHeaders(cid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("updateChannel")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel updateChannel $start $req")

        rpcService?.rpc(
            rpcParam,
            UpdateChannelSuccessCallback("LiveSdkRepo", "lpfm2Channel", "updateChannel", start, callback),
            UpdateChannelFailureCallback("LiveSdkRepo", "lpfm2Channel", "updateChannel", start, callback)
        )
    }

    /**
     * 获取当前用户的频道列表
     * @param callback ILiveCallback<Lpfm2ClientChannel.GetMyChannelListResp>?
     */
    fun getMyChannelList(
        roles: IntArray,
        bizTypes: IntArray,
        channelTypes: IntArray,
        callback: ILiveCallback<Lpfm2ClientChannel.GetMyChannelListResp>?
    ) {
        // All three filters are forwarded unchanged, and empty arrays are sent as empty arrays.
        val req = Lpfm2ClientChannel.GetMyChannelListReq().apply {
            this.roles = roles
            this.bizTypes = bizTypes
            this.channelTypes = channelTypes
        }
        // Called without a sid, so only provider headers are sent.
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("getMyChannelList")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel getMyChannelList $start $req")
        rpcService?.rpc(
            rpcParam,
            GetMyChannelListSuccessCallback("LiveSdkRepo", "lpfm2Channel", "getMyChannelList", start, callback),
            GetMyChannelListFailureCallback("LiveSdkRepo", "lpfm2Channel", "getMyChannelList", start, callback)
        )
    }

    /**
     * 获取推流配置
     * @param sid 频道ID
     * @param liveBzType 业务类型
     * @return Ko<Lpfm2ClientStreammanageSimply.GetStreamConfigResp>
     */
    suspend fun getStreamConfig(
        sid: Long,
        liveBzType: Int
    ): Ko<Lpfm2ClientStreammanageSimply.GetStreamConfigResp> {
        // sid is sent as text in sessionId, and liveBzType goes into the request's type field.
        val req = Lpfm2ClientStreammanageSimply.GetStreamConfigReq().apply {
            this.sessionId = sid.toString()
            this.type = liveBzType
        }
        val buildHeaders = buildHeaders(sid)

        // The pair is kept whole rather than destructured, because KoHelper.fromResult takes both
        // halves.
        val pair = suspendCancellableCoroutine<Pair<Lpfm2ClientStreammanageSimply.GetStreamConfigResp?, Code>> {
            val rpcParam = RPCParam.Builder("lpfm2StreamManageSimply")
                .setContext(context)
                .setFuncName("getStreamConfig")
                .setHeaders(buildHeaders)
                .setProtoData(MessageNano.toByteArray(req))
                .setRetryTimes(2)
                .setTimeout(30 * 1000)
                .build()

            val start = System.currentTimeMillis()
            LiveSdk.log("LiveSdkRepo", "req lpfm2StreamManageSimply getStreamConfig $start $req")
            rpcService?.rpc(
                rpcParam,
                GetStreamConfigResumeCallback(
                    "LiveSdkRepo",
                    "lpfm2StreamManageSimply",
                    "getStreamConfig",
                    start,
                    null,
                    it,
                    it
                ),
                GetStreamConfigCallback("LiveSdkRepo", "lpfm2StreamManageSimply", "getStreamConfig", start, null, it)
            )
        }

        // Passes the response, its baseResp (null through ?. when no response arrived), the Code
        // and a lambda yielding the response to KoHelper.fromResult, which decides the returned
        // value. This method makes no heartbeat call.
        return KoHelper.fromResult(
            pair.first,
            pair.first?.baseResp,
            pair.second
        ) { pair.first }
    }

    /**
     * 开始连麦
     * @param topSid top主频道。用户连麦信息维护在主频道
     * @param callback ILiveCallback<Lpfm2ClientInterconnect.StartInterconnectResp>?
     */
    fun startInterconnect(
        topSid: Long,
        bizType: Int,
        screenLayout: IntArray,
        screenRatio: Int,
        extInfo: String?,
        callback: ILiveCallback<Lpfm2ClientInterconnect.StartInterconnectResp>?
    ) {
        // screenRatio and a possibly null extInfo are forwarded with the other fields, and the
        // headers are keyed by topSid.
        val req = Lpfm2ClientInterconnect.StartInterconnectReq().apply {
            this.topSid = topSid
            this.bizType = bizType
            this.screenLayout = screenLayout
            this.screenRatio = screenRatio
            this.extInfo = extInfo
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("startInterconnect")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()

        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect startInterconnect $start $req")

        rpcService?.rpc(rpcParam,
            StartInterconnectSuccessCallback("LiveSdkRepo", "lpfm2Interconnect", "startInterconnect", start, callback),
            StartInterconnectFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "startInterconnect", start, callback)
        )
    }

    /**
     * 检查开播权限
     */
    fun checkLivePermission(
        type: Int,
        callback: ILiveCallback<Lpfm2ClientLivepublish.CheckLivePermissionResp>?
    ) {
        // type is the only field on the request.
        val req = Lpfm2ClientLivepublish.CheckLivePermissionReq().apply {
            this.type = type
        }
        // Called without a sid, so only provider headers are sent.
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2LivePublish")
            .setContext(context)
            .setFuncName("checkLivePermission")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LivePublish checkLivePermission $start $req")
        rpcService?.rpc(
            rpcParam,
            CheckLivePermissionSuccessCallback("LiveSdkRepo", "lpfm2LivePublish", "checkLivePermission", start, callback),
            CheckLivePermissionFailureCallback("LiveSdkRepo", "lpfm2LivePublish", "checkLivePermission", start, callback)
        )
    }

    /**
     * 获取连麦邀请
     */
    fun getInviteInterconnect(
        topSid: Long,
        screenLayout: IntArray,
        uid: Long,
        callback: ILiveCallback<Lpfm2ClientInterconnect.GetInviteInterconnectResp>?
    ) {
        // topSid is set on the request, but the headers below are built without it.
        val req = Lpfm2ClientInterconnect.GetInviteInterconnectReq().apply {
            this.topSid = topSid
            this.screenLayout = screenLayout
            this.uid = uid
        }
        val buildHeaders = buildHeaders()
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("getInviteInterconnect")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect getInviteInterconnect $start $req")
        rpcService?.rpc(
            rpcParam,
            GetInviteInterconnectSuccessCallback("LiveSdkRepo", "lpfm2Interconnect", "getInviteInterconnect", start, callback),
            GetInviteInterconnectFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "getInviteInterconnect", start, callback)
        )
    }

    /**
     * 关闭连麦
     */
    fun closeInterconnect(
        topSid: Long,
        targetUid: Long,
        bizType: Int,
        extInfo: String?,
        callback: ILiveCallback<Lpfm2ClientInterconnect.CloseInterconnectResp>?
    ) {
        // targetUid, bizType and a possibly null extInfo are forwarded as given, and the headers
        // are keyed by topSid.
        val req = Lpfm2ClientInterconnect.CloseInterconnectReq().apply {
            this.topSid = topSid
            this.bizType = bizType
            this.targetUid = targetUid
            this.extInfo = extInfo
        }
        val buildHeaders = buildHeaders(topSid)
        val rpcParam = RPCParam.Builder("lpfm2Interconnect")
            .setContext(context)
            .setFuncName("closeInterconnect")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect closeInterconnect $start $req")
        rpcService?.rpc(
            rpcParam,
            CloseInterconnectSuccessCallback("LiveSdkRepo", "lpfm2Interconnect", "closeInterconnect", start, callback),
            CloseInterconnectFailureCallback("LiveSdkRepo", "lpfm2Interconnect", "closeInterconnect", start, callback)
        )
    }

    /**
     * 更新用户角色
     */
    fun updateUserRole(
        sid: Long,
        uid: Long,
        isAdd: Boolean,
        callback: ILiveCallback<Lpfm2ClientChannel.UpdateUserRoleResp>?
    ) {
        // The Long sid is sent as its decimal string and also keys the header.
        val req = Lpfm2ClientChannel.UpdateUserRoleReq().apply {
            this.sid = sid.toString()
            this.uid = uid
            // 角色 150 与 100 互换：isAdd 时加 150 去 100，否则相反
            if (isAdd) {
                this.addRoles = intArrayOf(150)
                this.removeRoles = intArrayOf(100)
            } else {
                this.addRoles = intArrayOf(100)
                this.removeRoles = intArrayOf(150)
            }
        }
        val buildHeaders = buildHeaders(sid)
        val rpcParam = RPCParam.Builder("lpfm2Channel")
            .setContext(context)
            .setFuncName("updateUserRole")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2Channel updateUserRole $start $req")
        rpcService?.rpc(
            rpcParam,
            UpdateUserRoleSuccessCallback("LiveSdkRepo", "lpfm2Channel", "updateUserRole", start, callback),
            UpdateUserRoleFailureCallback("LiveSdkRepo", "lpfm2Channel", "updateUserRole", start, callback)
        )
    }

    /**
     * 被邀请方应答连麦邀请
     * @param sid top主频道
     * @param isAccept 是否接受
     * @return Ko<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>
     */
    suspend fun replyInviteInterconnectSuspend(
        sid: Long,
        isAccept: Boolean,
        replyInviteUserInfo: Lpfm2ClientInterconnect.InviteUserInfo,
        businessType: Int,
        position: IntArray,
        mediaType: Int,
        isAutoReject: Boolean,
        extend: String?
    ): Ko<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp> {
        // Same request as replyInviteInterconnect, with sid to topSid, isAccept to isAgree,
        // businessType to bizType, isAutoReject to autoReject, position to screenLayout and extend
        // to extInfo.
        val req = Lpfm2ClientInterconnect.ReplyInviteInterconnectReq().apply {
            this.topSid = sid
            this.isAgree = isAccept
            this.replyInviteBean = replyInviteUserInfo
            this.bizType = businessType
            this.autoReject = isAutoReject
            this.screenLayout = position
            this.mediaType = mediaType
            this.extInfo = extend
        }

        // No lpf_topSid header, matching the callback form.
        val buildHeaders = buildHeaders()

        // Suspends until a callback resumes the continuation with a response-or-Code pair, or
        // until the caller is cancelled.
        val (rsp, error) = suspendCancellableCoroutine<Pair<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp?, Code>> {

            val rpcParam = RPCParam.Builder("lpfm2Interconnect")
                .setContext(context)
                .setFuncName("replyInviteInterconnect")
                .setHeaders(buildHeaders)
                .setProtoData(MessageNano.toByteArray(req))
                .setRetryTimes(2)
                .setTimeout(30 * 1000)
                .build()

            val start = System.currentTimeMillis()
            LiveSdk.log("LiveSdkRepo", "req lpfm2Interconnect replyInviteInterconnect $start $req")

            rpcService?.rpc(
                rpcParam,
                ReplyInviteInterconnectResumeCallback(
                    "LiveSdkRepo",
                    "lpfm2Interconnect",
                    "replyInviteInterconnect",
                    start,
                    null,
                    it,
                    it
                ),
                ReplyInviteInterconnectCallback("LiveSdkRepo", "lpfm2Interconnect", "replyInviteInterconnect", start, null, it)
            )
        }
        // A response with code 0 is success. Other codes go through KoHelper.fromBaseResp and a
        // missing response through KoHelper.fromCode, and neither of those branches touches the
        // heartbeat.
        return if (rsp != null) {

            val respHeader = rsp.baseResp

            if (respHeader.code == 0) {

                // Only an accepted invitation starts the heartbeat, for the request's sid and
                // businessType with 0L; a successful rejection leaves the heartbeat unchanged.
                if (isAccept) {
                    HeartBeatRepo.startLiveHeartBeat(sid.toString(), businessType, 0L)
                }

                Ko.Success(rsp)
            } else {
                KoHelper.fromBaseResp(respHeader)
            }
        } else {
            KoHelper.fromCode(error)
        }
    }

    /**
     * 获取直播间信息
     */
    fun getLiveRoomInfo(
        sid: Long,
        callback: ILiveCallback<Lpfm2ClientLiveroom.GetLiveRoomInfoResp>?
    ) {
        // The Long sid is sent as text in req.sid and, through the Long overload, as the
        // lpf_topSid header.
        val req = Lpfm2ClientLiveroom.GetLiveRoomInfoReq().apply {
            this.sid = sid.toString()
        }
        val buildHeaders = buildHeaders(sid)
        // The only request in this object sent to the lpfm2LiveRoom service; otherwise it has the
        // same retries and timeout as the rest.
        val rpcParam = RPCParam.Builder("lpfm2LiveRoom")
            .setContext(context)
            .setFuncName("getLiveRoomInfo")
            .setHeaders(buildHeaders)
            .setProtoData(MessageNano.toByteArray(req))
            .setRetryTimes(2)
            .setTimeout(30 * 1000)
            .build()
        val start = System.currentTimeMillis()
        LiveSdk.log("LiveSdkRepo", "req lpfm2LiveRoom getLiveRoomInfo $start $req")
        rpcService?.rpc(
            rpcParam,
            GetLiveRoomInfoSuccessCallback("LiveSdkRepo", "lpfm2LiveRoom", "getLiveRoomInfo", start, callback),
            GetLiveRoomInfoFailureCallback("LiveSdkRepo", "lpfm2LiveRoom", "getLiveRoomInfo", start, callback)
        )
    }

}
