package com.dorvarex.girgir.profile.api

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.repository.UserRepository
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

    /** 当前用户是否已实名认证（服务端的身份证认证，authStatus 1；真人认证 identificationStatus 另算） */
    fun selfRealNameVerifyStatus(): Boolean = UserRepository.isSelfRealNameVerified()

    /** 打开 uid 的个人资料页；来自首页时带上推荐列表中其后的 uid，供"下一个" */
    fun openProfileActivity(uid: Long, source: String? = null, chatFrom: String? = null, context: Context? = null,
                            recommendUidList: List<Long>? = null, isFromHome: Boolean = false)

    /** 当前用户资料变化时（[owner] 活跃期间）回调 */
    fun observeCurrentUserInfo(owner: LifecycleOwner, observer: (GirgirUser.UserInfo) -> Unit)

    /** 向服务端取 uid 的资料；自己的资料同时存为当前用户资料 */
    fun queryUserInfo(uid: Long, callback: IDataCallback<GirgirUser.UserInfo?>?)

    /** 服务端给了新用户礼物提示时，在 [activity] 上弹出领取 */
    fun showNewUserGiftDialog(activity: Activity, uid: Long)

    /** [uid] 的名片 */
    fun fetchProfileCardInfo(uid: Long, callback: (GirgirUser.GetTargetBusinessCardResp?) -> Unit)

    /** 当前时间（ms） */
    fun getNowTime(): Long

    /** 记下 [uid] 的 CP 气泡 [bubble] 和头像框 [avatar] */
    fun updatePrivilegeInfo(uid: Long, bubble: String, avatar: String)

    /** 打开 [uid] 的资料页（[from] 来源） */
    fun openProfile(uid: Long, source: String?, from: String?, a: Any?, b: Any?, c: Any?, context: Context?) =
        openProfileActivity(uid, source, from, context)

    fun openUserProfile(uid: Long, from: String? = null, activity: Context? = null) = openProfileActivity(uid, null, from, activity)

    /** Whether the user is a partner (a paid-call anchor). */
    fun currentIsPartner() = getCurrentUserInfo()?.partner == true

    fun currentIsMale() = getCurrentUserInfo()?.gender == 1

    /** How much of a user's data getUserInfos asks for. */
    enum class DataType(val value: Int) { BASE_VIP_INFO(1), ALL_INFO(2) }

    fun currentIsFemale() = getCurrentUserInfo()?.gender == 0

    /** 一键防护开着：设置里还没有这一项，不开 */
    fun isOneKeyProtectSettingOpen() = false
}
