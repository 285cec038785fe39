package com.dorvarex.girgir.profile.api

import android.content.Context
import com.girgir.proto.nano.GirgirUser

/**
 * 用户信息服务
 */
interface IUserService {

    /** 初始化 */
    fun init()

    /** 上报用户的安装渠道（登录时） */
    fun sendChannelReportInfo()

    /** 当前登录用户的资料，未取到时为 null */
    fun getCurrentUserInfo(): GirgirUser.UserInfo?

    /** 当前用户是否已实名认证（identificationStatus 1） */
    fun selfRealNameVerifyStatus(): Boolean = getCurrentUserInfo()?.identificationStatus == 1

    /** 打开 uid 的个人资料页 */
    fun openProfileActivity(uid: Long, source: String? = null, chatFrom: String? = null, context: Context? = null)

    /** How much of a user's data getUserInfos asks for. */
    enum class DataType(val value: Int) { BASE_VIP_INFO(1), ALL_INFO(2) }
}
