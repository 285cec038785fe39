package com.dorvarex.girgir.revenue.gift.beans

/** Where the gift panel is opened: a chat, a 1v1 call or a voice room. */
enum class GiftDialogScene { GIFT_DIALOG_SCENE_IM, GIFT_DIALOG_SCENE_1V1, GIFT_DIALOG_SCENE_ROOM }

/** The gift panel's tabs; [value] is the tab's number in the stats. */
enum class GiftDialogTab(val value: Int) {
    GIFT_DIALOG_TAB_NORMAL(1),
    GIFT_DIALOG_TAB_BAGGAGE(3),
    GIFT_DIALOG_TAB_GUARD(4),
    GIFT_DIALOG_TAB_GOLD(5)
}

/** App config GOLD_GIFT_CONFIG: the total income from which the gold tab shows (-1: never). */
class GoldGiftConfig {
    var totalIncomeFloor: Float = -1F
}

/** App config GIFT_RECEIPT_RECORD_URL_CONFIG: the page of received gifts. */
class ReceiveGiftRecordConfig {
    var androidUrl: String? = null
}
