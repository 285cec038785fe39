package com.dorvarex.girgir.profile.api

/**
 * 用户信息服务
 */
interface IUserService {

    /** 初始化 */
    fun init()
}
