package tv.athena.livesdk

import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import log.Logger
import tv.athena.live.ILiveCallback
import tv.athena.live.LiveCallback
import tv.athena.livesdk.repo.HeartBeatRepo
import tv.athena.livesdk.repo.LiveSdkRepo

/**
 * The live SDK's entry: its log and its request repository.
 */
object LiveSdk {

    fun log(tag: String, msg: String) {
        Logger.info(tag, msg)
    }

    fun repo(): LiveSdkRepo = LiveSdkRepo

    val heartBeatRepo: HeartBeatRepo get() = HeartBeatRepo.default

    val instance: LiveSdk get() = this

    /** Room [sid]'s notice. */
    fun getRoomNotice(sid: String, callback: ILiveCallback<Lpfm2ClientLivepublish.GetNoticeRsp>) =
        repo().getNotice(sid.toLong(), answer(callback) { Lpfm2ClientLivepublish.GetNoticeRsp().apply { base = baseRsp(it.baseResp); notice = it.notice } })

    /** Sets room [sid]'s notice (it goes to review). */
    fun setRoomNotice(sid: String, notice: String, callback: ILiveCallback<Lpfm2ClientLivepublish.SetNoticeRsp>) =
        repo().setNotice(sid.toLong(), notice, answer(callback) { Lpfm2ClientLivepublish.SetNoticeRsp().apply { base = baseRsp(it.baseResp) } })

    /** The room API's answer head from the live service's. */
    fun baseRsp(resp: Lpfm2ClientCommon.BaseResp?) =
        Lpfm2ClientCommon.BaseRsp().apply { code = resp?.code ?: 0; message = resp?.message.orEmpty(); tip = resp?.showMessage.orEmpty() }

    /** [callback] told the answer of a live request as [convert] makes it. */
    fun <T, R> answer(callback: ILiveCallback<R>, convert: (T) -> R) = object : ILiveCallback<T> {
        override fun onDataLoaded(result: T) = callback.onDataLoaded(convert(result))

        override fun onDataNotAvailable(errno: Int, desc: String) = callback.onDataNotAvailable(errno, desc)
    }

    fun getRoomMicService() = this

    /** Bans [uid] from speaking in room [sid] ([block] false lifts it). */
    fun blockUserSpeaker(sid: String, uid: Long, block: Boolean, callback: LiveCallback) {
        val answer = { code: Int -> if (code == 0) callback.onSuccess() else callback.onFailed() }
        if (block) {
            repo().disableUserText(sid, longArrayOf(uid), 0, "", object : ILiveCallback<Lpfm2ClientChannel.DisableUserTextResp> {
                override fun onDataLoaded(result: Lpfm2ClientChannel.DisableUserTextResp) = answer(result.baseResp.code)

                override fun onDataNotAvailable(errno: Int, desc: String) = callback.onFailed()
            })
        } else {
            repo().enableUserText(sid, longArrayOf(uid), 0, "", object : ILiveCallback<Lpfm2ClientChannel.EnableUserTextResp> {
                override fun onDataLoaded(result: Lpfm2ClientChannel.EnableUserTextResp) = answer(result.baseResp.code)

                override fun onDataNotAvailable(errno: Int, desc: String) = callback.onFailed()
            })
        }
    }

    /** The heart beat's connection status: 1 a beat answered, 2 a beat failed. */
    val connectStatusFlow = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
}
