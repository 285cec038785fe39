/*
 * Carries a gift shown in a message, filled from a gift definition plus a count.
 */
package com.dorvarex.girgir.im.data.entity

import com.lorranex.turnover.gift.bean.GiftInfo

/** 消息里的礼物：id、名字、图标、价格和个数 */
class IMGiftInfo(var giftId: Int = 0, var name: String = "", var icon: String = "", var price: Long = 0, var num: Int = 0) {
    /**
     * Overwrites every field in place and returns this; price takes the gift's currency amount.
     */
    fun convertFromPb(gift: GiftInfo, num: Int) = apply {
        giftId = gift.propsId
        name = gift.name
        icon = gift.staticIcon
        price = gift.currencyAmount
        this.num = num
    }
}
