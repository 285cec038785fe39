package com.dorvarex.girgir.dynamic.api

import com.dorvarex.girgir.dynamic.bean.DynamicTransInfo

/**
 * 动态（moments）服务
 */
interface IDynamicService {

    /** 初始化 */
    fun init()

    /** Keeps the post a chat is opened from, for the chat to quote. */
    fun setCachedDynamicInfo(info: DynamicTransInfo)
}
