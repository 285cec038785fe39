package com.dorvarex.girgir.revenue.giftbar.bean

import com.lorranex.turnover.gift.bean.GiftInfo

/** A gift chosen on the panel's page [position]: by a tap ([isClick]) or as the page's default. */
data class GiftChooseInfo(val position: Int, val giftInfo: GiftInfo, val isClick: Boolean)
