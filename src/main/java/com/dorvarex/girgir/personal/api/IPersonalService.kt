package com.dorvarex.girgir.personal.api

/**
 * 个人页服务
 */
interface IPersonalService {

    /** 注册个人页用到的 url */
    fun addUrlProvider()

    /** 个人页资料项 type（如 16 职业）是否支持 */
    fun isAboutMeProfileItemTypeSupport(type: Int): Boolean
}
