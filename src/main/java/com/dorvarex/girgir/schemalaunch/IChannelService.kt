package com.dorvarex.girgir.schemalaunch

/**
 * 渠道服务
 */
interface IChannelService {

    /** 开始渠道追踪 */
    fun initChannelTrace(channel: String)
}
