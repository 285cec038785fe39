package com.dorvarex.girgir.im.data.entity.info

import com.dorvarex.girgir.im.data.entity.IMGiftInfo

/** 守护邀请消息：守护天数、所需礼物、是否显示按钮（1 显示）和守护等级 */
class GuardInviteInfo(
    var days: Int = 0,
    var guardTipInfo: IMGiftInfo? = null,
    var showBtnContext: Int = 0,
    var levelName: String = "",
    var levelDesc: String = ""
)
