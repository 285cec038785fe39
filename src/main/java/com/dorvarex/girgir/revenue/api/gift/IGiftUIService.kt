package com.dorvarex.girgir.revenue.api.gift

/**
 * 礼物界面服务
 */
interface IGiftUIService {

    /** 初始化 */
    fun init()
}
