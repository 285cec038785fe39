package com.dorvarex.girgir.taskcenter.api

import androidx.lifecycle.LiveData

/**
 * 任务中心
 */
interface ItaskCenter {

    /** 初始化 */
    fun init()

    /** 是否有“完善个人资料”的任务 */
    fun hasUserInformationTask(): LiveData<Boolean>
}
