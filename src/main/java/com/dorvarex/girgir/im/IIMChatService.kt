package com.dorvarex.girgir.im

import android.content.Context
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.lorranex.turnover.gift.bean.GiftInfo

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

    /** 私聊里用到的礼物（按礼物 id），取过礼物后才有 */
    val imCacheGiftListMap: MutableMap<Int, GiftInfo>
        get() = HashMap()
}
