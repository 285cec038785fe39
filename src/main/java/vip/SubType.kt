package vip

import com.dorvarex.girgir.profile.api.UserVipLevel

/** 会员的档次 */
object SubType {
    /** 当前用户是否是 [level] 及以上的会员 */
    @JvmStatic
    fun isHighSVip(level: UserVipLevel) = VipHelper.hasVipLevel(level)
}
