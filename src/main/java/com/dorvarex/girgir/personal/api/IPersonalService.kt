package com.dorvarex.girgir.personal.api

/**
 * 个人页服务
 */
interface IPersonalService {

    /** 注册个人页用到的 url */
    fun addUrlProvider()
}
