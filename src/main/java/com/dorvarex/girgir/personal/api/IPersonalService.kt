package com.dorvarex.girgir.personal.api

import com.girgir.proto.nano.GirgirUser

/**
 * 个人页服务
 */
interface IPersonalService {

    /** 注册个人页用到的 url */
    fun addUrlProvider()

    /** 是否新用户（注册当天） */
    fun isNewUser(userInfo: GirgirUser.UserInfo): Boolean
    /** 个人页资料项 type（如 16 职业）是否支持 */
    fun isAboutMeProfileItemTypeSupport(type: Int): Boolean
}
