package com.dorvarex.girgir.taskcenter.api

/**
 * 任务中心
 */
interface ItaskCenter {

    /** 初始化 */
    fun init()
}
