package com.dorvarex.girgir.im

import android.content.Context
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.yy.spf.proto.nano.SpfImcustom
import log.Logger
import tv.athena.util.AppRuntime

/**
 * 私聊服务
 */
interface IIMChatService {

    /** 初始化 */
    fun init()

    /** 初始化群聊 */
    fun initGroupChat()

    /** 打开与 uid 的私聊，返回是否打开 */
    fun toChat(context: Context, uid: Long, from: ChatFrom): Boolean

    /** 给 uid 发一条文字消息，callback 得到是否发出 */
    fun sendMessage(uid: Long, msg: String, callback: IDataCallback<Boolean>)

    /** 记下与 uid 的亲密度 */
    fun updateUserIntimacyCache(uid: Long, value: Long)

    /** 礼物邀约：请 uid 送 [gift]（礼物及个数），作为一条文字消息发出 */
    fun sendGiftInvite(uid: Long, gift: SpfImcustom.GiftInfo) =
        sendMessage(uid, AppRuntime.getAppContext().getString(R.string.im_gift_invite, gift.giftNum), object : IDataCallback<Boolean> {
            override fun onDataLoaded(data: Boolean) = Logger.info("IIMChatService", "gift invite to $uid sent")

            override fun onDataNotAvailable(error: Int, msg: String) = Logger.info("IIMChatService", "gift invite to $uid: $error $msg")
        })
}
