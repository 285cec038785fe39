package com.dorvarex.girgir.im

/**
 * 私聊服务
 */
interface IIMChatService {

    /** 初始化 */
    fun init()

    /** 初始化群聊 */
    fun initGroupChat()
}
