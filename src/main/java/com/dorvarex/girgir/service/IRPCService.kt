package com.dorvarex.girgir.service

import kotlinx.coroutines.flow.StateFlow
import tv.athena.service.api.ConnectStatus

/**
 * 长连接 RPC 服务
 */
interface IRPCService {

    /** 初始化 RPC 服务 */
    fun initService()

    /** 初始化 GSLB（HTTP DNS）实例 */
    fun initGSLBInstance()

    /** 长连接状态 */
    val svcStatusFlow: StateFlow<ConnectStatus>
}
