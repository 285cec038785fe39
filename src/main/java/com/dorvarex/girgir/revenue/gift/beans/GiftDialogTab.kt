package com.dorvarex.girgir.revenue.gift.beans

/** 礼物面板的页签；[value] 是上报用的名字 */
enum class GiftDialogTab(val value: String) {
    GIFT_DIALOG_TAB_NORMAL("normal"),
    GIFT_DIALOG_TAB_GOLD("gold"),
    GIFT_DIALOG_TAB_GUARD("guard"),
    GIFT_DIALOG_TAB_BAGGAGE("baggage")
}
