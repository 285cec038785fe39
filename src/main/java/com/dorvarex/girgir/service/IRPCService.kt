package com.dorvarex.girgir.service

/**
 * 长连接 RPC 服务
 */
interface IRPCService {

    /** 初始化 RPC 服务 */
    fun initService()

    /** 初始化 GSLB（HTTP DNS）实例 */
    fun initGSLBInstance()
}
