package com.dorvarex.girgir.profile.api

/**
 * 用户信息服务
 */
interface IUserService {

    /** 初始化 */
    fun init()

    /** 上报用户的安装渠道（登录时） */
    fun sendChannelReportInfo()
}
