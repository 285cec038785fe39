/*
 * Bridges the RPC service's replies to ILiveCallback listeners and to suspended coroutines. On a
 * success reply, LiveSuccessCallback decodes the body into the response newResp builds, logs it
 * with its elapsed time, and deliver routes it by the response's baseResp code; a body that won't
 * decode goes to onFailed with PARSE_FAILED. LiveFailureCallback only logs and forwards the
 * transport Code. The resume classes replace both exits so the suspended caller gets a (response,
 * Code) pair. The per-request classes fix the response type, and the two interconnect ones also
 * start or stop HeartBeatRepo's live heartbeat.
 */
package tv.athena.livesdk.repo

import com.google.protobuf.nano.InvalidProtocolBufferNanoException
import com.google.protobuf.nano.MessageNano
import com.irpcservice.Code
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.ServiceId
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientStreammanageSimply
import kotlinx.coroutines.CancellableContinuation
import tv.athena.live.ILiveCallback
import tv.athena.live.LiveCallback
import tv.athena.livesdk.LiveSdk
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The code a callback gets for an answer that does not decode. */
const val PARSE_FAILED = -2

/**
 * Decodes a request's answer (made by [newResp]) and logs it with its cost since [start]. An answer
 * with BaseResp code 0 goes to [callback]'s onDataLoaded, any other code to its onDataNotAvailable
 * (every lpfm2 answer carries its BaseResp as baseResp).
 */
open class LiveSuccessCallback<T : MessageNano>(
    private val tag: String,
    private val service: String,
    private val func: String,
    private val start: Long,
    private val callback: ILiveCallback<T>?,
    private val newResp: () -> T
) : IRPCService.IRPCSuccess {

    /**
     * Runs when the transport reports a reply; the body's bytes are merged into the instance
     * newResp returns, and each subclass shown here builds a new empty response on every call, so
     * no fields carry over from an earlier answer.
     */
    override fun onCallback(requestId: Long, serviceId: ServiceId, message: Message) {
        val resp = try {
            MessageNano.mergeFrom(newResp(), message.body.data)
        } catch (e: InvalidProtocolBufferNanoException) {
            // Here start appears both as the request's mark in the log and as the base for the
            // cost below.
            LiveSdk.log(tag, "rsp $service $func $start parse failed: $e")
            // A parse failure is routed through onFailed, not straight to the callback, so the
            // resume subclasses can resume their caller with a null response instead of leaving it
            // suspended.
            onFailed(Code(PARSE_FAILED, e.toString()))
            // Returning here keeps deliver from running without a decoded response.
            return
        }
        // Cost is wall-clock milliseconds since start: start 1000 and a current time of 1250 log
        // "cost 250".
        LiveSdk.log(tag, "rsp $service $func $start cost ${System.currentTimeMillis() - start} $resp")
        // Overridable hand-off; LiveResumeCallback replaces it, so the code check below never runs
        // on the resume path.
        deliver(resp)
    }

    protected open fun deliver(resp: T) {
        // T is only known to be a MessageNano, so the public baseResp field is read by reflection;
        // getField throws NoSuchFieldException for a response type without that field, and the
        // nullable cast lets a missing message through.
        val baseResp = resp.javaClass.getField("baseResp").get(resp) as Lpfm2ClientCommon.BaseResp?
        if (baseResp == null || baseResp.code == 0) {
            // A null baseResp counts as success, just like code 0. onAnswer runs before the
            // listener, so its side effects (such as starting the heartbeat) have already happened
            // when onDataLoaded fires.
            onAnswer(resp)
            callback?.onDataLoaded(resp)
        } else {
            // Any non-zero code, for example 5 with its message, reaches onDataNotAvailable and
            // onAnswer is skipped.
            callback?.onDataNotAvailable(baseResp.code, baseResp.message)
        }
    }

    /** Runs before the callback on an answer with code 0. */
    protected open fun onAnswer(resp: T) {}

    /**
     * In this class onFailed is reached only from a parse failure; with a null callback the
     * failure is dropped without further notice.
     */
    protected open fun onFailed(code: Code) {
        callback?.onDataNotAvailable(code.value, code.desc)
    }
}

/** Hands a failed request's code to [callback]. */
open class LiveFailureCallback<T>(
    private val tag: String,
    private val service: String,
    private val func: String,
    private val start: Long,
    private val callback: ILiveCallback<T>?
) : IRPCService.IRPCFailed {

    /**
     * The transport failed, so there is no body to decode; the transport Code's value and desc go
     * straight to the listener.
     */
    override fun onCallback(requestId: Long, serviceId: ServiceId, code: Code, message: Message) {
        LiveSdk.log(tag, "rsp $service $func $start failed cost ${System.currentTimeMillis() - start} $code")
        callback?.onDataNotAvailable(code.value, code.desc)
    }
}

/** Resumes a suspended request with its answer, whatever its code, and a zero Code. */
open class LiveResumeCallback<T : MessageNano>(
    tag: String,
    service: String,
    func: String,
    start: Long,
    callback: ILiveCallback<T>?,
    private val continuation: Continuation<Pair<T?, Code>>,
    private val cancellable: CancellableContinuation<*>,
    newResp: () -> T
) : LiveSuccessCallback<T>(tag, service, func, start, callback, newResp) {

    /**
     * Every decoded answer resumes the caller paired with Code(0, ""), whatever its BaseResp code;
     * neither onAnswer nor the ILiveCallback is called on this path, so the caller has to check
     * baseResp itself.
     */
    override fun deliver(resp: T) {
        // The guard uses cancellable, not continuation; once it is cancelled or already resumed
        // the answer is dropped instead of resuming a second time, which kotlinx.coroutines
        // rejects with an exception.
        if (cancellable.isActive) continuation.resume(Pair(resp, Code(0, "")))
    }

    /**
     * Only a parse failure lands here: the caller gets a null response with PARSE_FAILED (-2) and
     * the exception text.
     */
    override fun onFailed(code: Code) {
        if (cancellable.isActive) continuation.resume(Pair(null, code))
    }
}

/** Resumes a suspended request that failed with no answer and the transport's code. */
class LiveResumeFailureCallback<T>(
    tag: String,
    service: String,
    func: String,
    start: Long,
    callback: ILiveCallback<T>?,
    private val continuation: CancellableContinuation<Pair<T?, Code>>
) : LiveFailureCallback<T>(tag, service, func, start, callback) {

    /**
     * Unlike the resume success path, this one also informs the ILiveCallback, through super,
     * before the caller is resumed.
     */
    override fun onCallback(requestId: Long, serviceId: ServiceId, code: Code, message: Message) {
        super.onCallback(requestId, serviceId, code, message)
        // The caller gets a null response and the transport's Code, so a non-zero Code with null
        // means no answer at all, while a zero Code comes only from LiveResumeCallback with a
        // decoded answer.
        if (continuation.isActive) continuation.resume(Pair(null, code))
    }
}
/**
 * Each success class below only fixes T and supplies a factory that builds a new empty response
 * per answer; decoding, logging and routing by baseResp code all come from LiveSuccessCallback.
 */
class GetChannelUserByRoleSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.GetChannelUserByRoleResp() })

/**
 * The failure side needs no decoding, so a typealias of LiveFailureCallback with the same T is
 * enough; keep T matched to its success class so one ILiveCallback can be given to both.
 */
typealias GetChannelUserByRoleFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp>

/**
 * Its listener can be a MuteUserCallback, which reduces the answer to onSuccess or onFailed.
 */
class DisableUserTextSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.DisableUserTextResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.DisableUserTextResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.DisableUserTextResp() })

typealias DisableUserTextFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.DisableUserTextResp>

/**
 * Its listener can be an UnmuteUserCallback, the counterpart of the mute case above.
 */
class EnableUserTextSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.EnableUserTextResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.EnableUserTextResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.EnableUserTextResp() })

typealias EnableUserTextFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.EnableUserTextResp>

class ExitChannelSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.ExitChannelResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.ExitChannelResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.ExitChannelResp() })

typealias ExitChannelFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.ExitChannelResp>

class GetMyChannelListSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.GetMyChannelListResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.GetMyChannelListResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.GetMyChannelListResp() })

typealias GetMyChannelListFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.GetMyChannelListResp>

class GetOnlineUserListSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.GetOnlineUserListResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.GetOnlineUserListResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.GetOnlineUserListResp() })

typealias GetOnlineUserListFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.GetOnlineUserListResp>

class GetTextDisabledUserInfoListSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.GetTextDisabledUserInfoListResp() })

typealias GetTextDisabledUserInfoListFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp>

class IsUserTextDisabledSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.IsUserTextDisabledResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.IsUserTextDisabledResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.IsUserTextDisabledResp() })

typealias IsUserTextDisabledFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.IsUserTextDisabledResp>

class KickUserSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.KickUserResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.KickUserResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.KickUserResp() })

typealias KickUserFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.KickUserResp>

class UpdateChannelSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.UpdateChannelResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.UpdateChannelResp() })

typealias UpdateChannelFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.UpdateChannelResp>

class UpdateUserRoleSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.UpdateUserRoleResp>?) :
    LiveSuccessCallback<Lpfm2ClientChannel.UpdateUserRoleResp>(tag, service, func, start, callback, { Lpfm2ClientChannel.UpdateUserRoleResp() })

typealias UpdateUserRoleFailureCallback = LiveFailureCallback<Lpfm2ClientChannel.UpdateUserRoleResp>

/**
 * Live-publish answers follow the same pattern; none of these classes touches HeartBeatRepo.
 */
class ChangeLiveRoomTypeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp() })

typealias ChangeLiveRoomTypeFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp>

class CheckLivePermissionSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.CheckLivePermissionResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.CheckLivePermissionResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.CheckLivePermissionResp() })

typealias CheckLivePermissionFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.CheckLivePermissionResp>

class EndLiveSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.EndLiveResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.EndLiveResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.EndLiveResp() })

typealias EndLiveFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.EndLiveResp>

class GetLastLiveInfoSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.GetLastLiveInfoResp() })

typealias GetLastLiveInfoFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.GetLastLiveInfoResp>

class GetNoticeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.GetNoticeResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.GetNoticeResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.GetNoticeResp() })

typealias GetNoticeFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.GetNoticeResp>

class GetPublicScreenNoticeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.GetPublicScreenNoticeResp() })

typealias GetPublicScreenNoticeFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp>

class SetNoticeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.SetNoticeResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.SetNoticeResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.SetNoticeResp() })

typealias SetNoticeFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.SetNoticeResp>

class SwitchLiveModeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.SwitchLiveModeResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.SwitchLiveModeResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.SwitchLiveModeResp() })

typealias SwitchLiveModeFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.SwitchLiveModeResp>

class UpdateLiveInfoSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.UpdateLiveInfoResp>?) :
    LiveSuccessCallback<Lpfm2ClientLivepublish.UpdateLiveInfoResp>(tag, service, func, start, callback, { Lpfm2ClientLivepublish.UpdateLiveInfoResp() })

typealias UpdateLiveInfoFailureCallback = LiveFailureCallback<Lpfm2ClientLivepublish.UpdateLiveInfoResp>

/**
 * Interconnect answers; this close callback leaves the live heartbeat as it is, since among these
 * classes only InviteInterconnectSuccessCallback with isCancel stops it.
 */
class CloseInterconnectSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.CloseInterconnectResp>?) :
    LiveSuccessCallback<Lpfm2ClientInterconnect.CloseInterconnectResp>(tag, service, func, start, callback, { Lpfm2ClientInterconnect.CloseInterconnectResp() })

typealias CloseInterconnectFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.CloseInterconnectResp>

class GetInviteInterconnectSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.GetInviteInterconnectResp>?) :
    LiveSuccessCallback<Lpfm2ClientInterconnect.GetInviteInterconnectResp>(tag, service, func, start, callback, { Lpfm2ClientInterconnect.GetInviteInterconnectResp() })

typealias GetInviteInterconnectFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.GetInviteInterconnectResp>

class StartInterconnectSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.StartInterconnectResp>?) :
    LiveSuccessCallback<Lpfm2ClientInterconnect.StartInterconnectResp>(tag, service, func, start, callback, { Lpfm2ClientInterconnect.StartInterconnectResp() })

typealias StartInterconnectFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.StartInterconnectResp>

class UpdateAudioStatusSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.UpdateAudioStatusResp>?) :
    LiveSuccessCallback<Lpfm2ClientInterconnect.UpdateAudioStatusResp>(tag, service, func, start, callback, { Lpfm2ClientInterconnect.UpdateAudioStatusResp() })

typealias UpdateAudioStatusFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.UpdateAudioStatusResp>

class UpdateMediaTypeSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp>?) :
    LiveSuccessCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp>(tag, service, func, start, callback, { Lpfm2ClientInterconnect.UpdateMediaTypeResp() })

typealias UpdateMediaTypeFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.UpdateMediaTypeResp>

/**
 * The single live-room answer, built the same way as the channel ones.
 */
class GetLiveRoomInfoSuccessCallback(tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLiveroom.GetLiveRoomInfoResp>?) :
    LiveSuccessCallback<Lpfm2ClientLiveroom.GetLiveRoomInfoResp>(tag, service, func, start, callback, { Lpfm2ClientLiveroom.GetLiveRoomInfoResp() })

typealias GetLiveRoomInfoFailureCallback = LiveFailureCallback<Lpfm2ClientLiveroom.GetLiveRoomInfoResp>

/**
 * Resume variant: the decoded answer is handed to continuation as a (response, Code) pair, and
 * cancellable is only checked with isActive before each resume.
 */
class EnterChannelResumeCallback(
    tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientChannel.EnterChannelResp>?,
    continuation: Continuation<Pair<Lpfm2ClientChannel.EnterChannelResp?, Code>>, cancellable: CancellableContinuation<*>
) : LiveResumeCallback<Lpfm2ClientChannel.EnterChannelResp>(tag, service, func, start, callback, continuation, cancellable, { Lpfm2ClientChannel.EnterChannelResp() })

/**
 * Failure counterpart of EnterChannelResumeCallback; its continuation must be a
 * CancellableContinuation, and it resumes with (null, transport Code) after telling the
 * ILiveCallback.
 */
typealias EnterChannelCallback = LiveResumeFailureCallback<Lpfm2ClientChannel.EnterChannelResp>

class GetStreamConfigResumeCallback(
    tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientStreammanageSimply.GetStreamConfigResp>?,
    continuation: Continuation<Pair<Lpfm2ClientStreammanageSimply.GetStreamConfigResp?, Code>>, cancellable: CancellableContinuation<*>
) : LiveResumeCallback<Lpfm2ClientStreammanageSimply.GetStreamConfigResp>(tag, service, func, start, callback, continuation, cancellable, { Lpfm2ClientStreammanageSimply.GetStreamConfigResp() })

typealias GetStreamConfigCallback = LiveResumeFailureCallback<Lpfm2ClientStreammanageSimply.GetStreamConfigResp>

/**
 * InviteInterconnect has both this resume form and the plain InviteInterconnectSuccessCallback
 * below; only the plain one touches the heartbeat, because resume delivery never calls onAnswer.
 */
class InviteInterconnectResumeCallback(
    tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>?,
    continuation: Continuation<Pair<Lpfm2ClientInterconnect.InviteInterconnectResp?, Code>>, cancellable: CancellableContinuation<*>
) : LiveResumeCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>(tag, service, func, start, callback, continuation, cancellable, { Lpfm2ClientInterconnect.InviteInterconnectResp() })

typealias InviteInterconnectCallback = LiveResumeFailureCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>

/**
 * Likewise, this resume form skips ReplyInviteInterconnectSuccessCallback's heartbeat start.
 */
class ReplyInviteInterconnectResumeCallback(
    tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>?,
    continuation: Continuation<Pair<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp?, Code>>, cancellable: CancellableContinuation<*>
) : LiveResumeCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>(tag, service, func, start, callback, continuation, cancellable, { Lpfm2ClientInterconnect.ReplyInviteInterconnectResp() })

typealias ReplyInviteInterconnectCallback = LiveResumeFailureCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>

/**
 * Resume delivery skips onAnswer, so nothing in this class starts a heartbeat for the new live.
 */
class StartLiveResumeCallback(
    tag: String, service: String, func: String, start: Long, callback: ILiveCallback<Lpfm2ClientLivepublish.StartLiveResp>?,
    continuation: Continuation<Pair<Lpfm2ClientLivepublish.StartLiveResp?, Code>>, cancellable: CancellableContinuation<*>
) : LiveResumeCallback<Lpfm2ClientLivepublish.StartLiveResp>(tag, service, func, start, callback, continuation, cancellable, { Lpfm2ClientLivepublish.StartLiveResp() })

typealias StartLiveCallback = LiveResumeFailureCallback<Lpfm2ClientLivepublish.StartLiveResp>

/** An invitation sent (or cancelled) with code 0 starts (or stops) the live heartbeat of [topSid]. */
class InviteInterconnectSuccessCallback(
    tag: String, service: String, func: String, start: Long,
    callback: ILiveCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>?,
    private val isCancel: Boolean, private val topSid: Long, private val bizType: Int
) : LiveSuccessCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>(
    tag, service, func, start, callback, { Lpfm2ClientInterconnect.InviteInterconnectResp() }
) {
    // Runs only for code 0 or a missing baseResp, and before the listener. A cancel stops the
    // shared default repo's live heartbeat whatever sid it is beating; otherwise topSid 123456
    // becomes "123456", which the beat turns back into a Long, and a delay of 0 posts the first
    // beat at once.
    override fun onAnswer(resp: Lpfm2ClientInterconnect.InviteInterconnectResp) {
        // startHeartBeat removes any pending beat before posting, so a repeated invite replaces
        // the running heartbeat rather than adding a second one.
        if (isCancel) HeartBeatRepo.stopLiveHeartBeat() else HeartBeatRepo.startLiveHeartBeat(topSid.toString(), bizType, 0L)
    }
}

/**
 * A failed invite changes no heartbeat state.
 */
typealias InviteInterconnectFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.InviteInterconnectResp>

/** An accepted invitation with code 0 starts the live heartbeat of [topSid]. */
class ReplyInviteInterconnectSuccessCallback(
    tag: String, service: String, func: String, start: Long,
    callback: ILiveCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>?,
    private val isAgree: Boolean, private val topSid: Long, private val bizType: Int
) : LiveSuccessCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>(
    tag, service, func, start, callback, { Lpfm2ClientInterconnect.ReplyInviteInterconnectResp() }
) {
    override fun onAnswer(resp: Lpfm2ClientInterconnect.ReplyInviteInterconnectResp) {
        // A refusal (isAgree false) leaves the heartbeat untouched even when the answer's code is
        // 0.
        if (isAgree) HeartBeatRepo.startLiveHeartBeat(topSid.toString(), bizType, 0L)
    }
}

/**
 * As with the invite, a failed reply changes no heartbeat state.
 */
typealias ReplyInviteInterconnectFailureCallback = LiveFailureCallback<Lpfm2ClientInterconnect.ReplyInviteInterconnectResp>

/** Mute and unmute answer their LiveCallback with success or failure alone. */
open class TextRightCallback<T>(private val callback: LiveCallback?) : ILiveCallback<T> {
    // The decoded answer is discarded; LiveSuccessCallback calls onDataLoaded only for code 0 or a
    // missing baseResp, so reaching here means success.
    override fun onDataLoaded(result: T) {
        callback?.onSuccess()
    }

    // errno and desc are dropped, so a parse failure, a transport failure and a non-zero BaseResp
    // code all end as the same onFailed().
    override fun onDataNotAvailable(errno: Int, desc: String) {
        callback?.onFailed()
    }
}

/**
 * Fits DisableUserTextSuccessCallback and its failure alias, both typed on DisableUserTextResp.
 */
class MuteUserCallback(callback: LiveCallback?) : TextRightCallback<Lpfm2ClientChannel.DisableUserTextResp>(callback)

/**
 * Fits the EnableUserText pair in the same way.
 */
class UnmuteUserCallback(callback: LiveCallback?) : TextRightCallback<Lpfm2ClientChannel.EnableUserTextResp>(callback)
