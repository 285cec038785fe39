package com.dorvarex.girgir.revenue.api.gift

import app.config.ServerConfig

/**
 * 营收配置服务
 */
interface IRevenueConfigService {

    /** 营收后台服务配置，未取到时为 null */
    val serverConfig: ServerConfig?

    /** 所有营收服务名 */
    val allRevenueSrvName: List<String>

    /** 初始化 */
    fun init()

    /** 是否为高级表白礼物 */
    fun isAdvancedConfessionGift(type: Int): Boolean
}
