/*
 * Changes a room's settings on the server one channel field at a time. Each public call picks a
 * field id and a string value, and update packs them into a single UpdateChannelReq sent as
 * lpfm2Channel.updateChannel over the live SDK's RPC service. The lock and client-JSON calls
 * reread the room through RoomConsole after a successful answer. The title calls hand the answer's
 * base response to the caller in the caller's own response type.
 */
package com.duowan.voice.zeus.repo

import com.duowan.voice.room.operate.RoomConsole
import com.google.protobuf.nano.MessageNano
import com.irpcservice.RPCParam
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk
import tv.athena.livesdk.repo.LiveSdkRepo
import tv.athena.livesdk.repo.UpdateChannelFailureCallback
import tv.athena.livesdk.repo.UpdateChannelSuccessCallback

/** The room's own settings on the server: its title and its lock. */
object ZeusRoomRepo {
    /**
     * Field ids the server stores each value under; update sends exactly one of them per request.
     */
    private const val FIELD_TITLE = 25
    private const val FIELD_PASSWORD = 26
    private const val FIELD_EXTEND = 27

    fun updateTitle(sid: String, title: String, callback: ILiveCallback<Lpfm2ClientLivepublish.SetTitleRsp>) =
        update(sid, FIELD_TITLE, title, LiveSdk.answer(callback) { Lpfm2ClientLivepublish.SetTitleRsp().apply { base = LiveSdk.baseRsp(it.baseResp) } })

    /**
     * Sends the same title field as updateTitle; only the response type handed to the callback
     * differs.
     */
    fun setTitle(sid: String, title: String, callback: ILiveCallback<Lpfm2ClientChannel.UnlockRoomRsp>) =
        update(sid, FIELD_TITLE, title, LiveSdk.answer(callback) { Lpfm2ClientChannel.UnlockRoomRsp().apply { base = LiveSdk.baseRsp(it.baseResp) } })

    /** Locks room [sid] with [password], or unlocks it; the room is read again after. */
    fun updateRoomStatus(lock: Boolean, sid: String, password: String = "", callback: ILiveCallback<Lpfm2ClientChannel.UnlockRoomRsp>? = null) =
        update(sid, FIELD_PASSWORD, if (lock) password else "", object : ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp> {
            override fun onDataLoaded(result: Lpfm2ClientChannel.UpdateChannelResp) {
                // The room is reread before the caller hears of the result, so the lock state
                // refreshes even when no callback was given.
                RoomConsole.refresh()
                callback?.onDataLoaded(Lpfm2ClientChannel.UnlockRoomRsp().apply { base = LiveSdk.baseRsp(result.baseResp) })
            }

            // Failures pass straight through; with no callback they are dropped, and the room is
            // not reread.
            override fun onDataNotAvailable(errno: Int, desc: String) {
                callback?.onDataNotAvailable(errno, desc)
            }
        })

    /** Sets the owner's client JSON of room [sid]; the room is read again after. */
    fun updateExtend(sid: String, extend: String) = update(sid, FIELD_EXTEND, extend, object : ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp> {
        override fun onDataLoaded(result: Lpfm2ClientChannel.UpdateChannelResp) = RoomConsole.refresh()

        // A failed update is ignored: nothing is reread or reported.
        override fun onDataNotAvailable(errno: Int, desc: String) = Unit
    })

    /** Sets one field of channel [sid]. */
    private fun update(sid: String, field: Int, value: String, callback: ILiveCallback<Lpfm2ClientChannel.UpdateChannelResp>) {
        val req = Lpfm2ClientChannel.UpdateChannelReq().apply {
            marketSessionId = sid
            // One item: the value goes in the item's name under the chosen field id, so an unlock
            // sends an empty string under FIELD_PASSWORD.
            infoList = arrayOf(Lpfm2ClientChannel.ChannelInfoItem().apply { fieldID = field; name = value })
        }
        val param = RPCParam.Builder("lpfm2Channel").setFuncName("updateChannel").setHeaders(LiveSdkRepo.buildHeaders(sid))
            .setProtoData(MessageNano.toByteArray(req)).build()
        val start = System.currentTimeMillis()
        // With no RPC service available nothing is sent and neither callback runs, so the caller
        // is never answered.
        LiveSdkRepo.getRpcService()?.rpc(param,
            UpdateChannelSuccessCallback("ZeusRoomRepo", "lpfm2Channel", "updateChannel", start, callback),
            UpdateChannelFailureCallback("ZeusRoomRepo", "lpfm2Channel", "updateChannel", start, callback))
    }
}
