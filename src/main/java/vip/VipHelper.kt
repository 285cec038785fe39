package vip

import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import service.ServiceLocator

/** 当前用户的会员等级 */
object VipHelper {
    /** 当前用户的会员等级是否达到 [level] */
    @JvmStatic
    fun hasVipLevel(level: UserVipLevel): Boolean =
        (ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.vipLevelInfo?.vipLevel ?: 0) >= level.level
}
