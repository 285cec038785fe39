package com.dorvarex.girgir.profile.api

/**
 * VIP 等级，level 与 GirgirVip.VipLevelInfo.vipLevel 对应
 */
enum class UserVipLevel(val level: Int) {
    NORMAL(1),
    SENIOR(2)
}
