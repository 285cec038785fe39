package com.dorvarex.girgir.im

import android.content.Context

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
}
