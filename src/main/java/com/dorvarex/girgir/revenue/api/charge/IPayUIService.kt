package com.dorvarex.girgir.revenue.api.charge

/**
 * 充值界面服务
 */
interface IPayUIService {

    /** 初始化 */
    fun init()
}
