package com.dorvarex.girgir.revenue.api.vip

/**
 * VIP 界面服务
 */
interface IVipUIService {

    /** 初始化 */
    fun init()
}
