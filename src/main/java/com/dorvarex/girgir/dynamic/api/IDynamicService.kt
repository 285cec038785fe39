package com.dorvarex.girgir.dynamic.api

/**
 * 动态（moments）服务
 */
interface IDynamicService {

    /** 初始化 */
    fun init()
}
