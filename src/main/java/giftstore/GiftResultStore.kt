package giftstore

import com.lorranex.turnover.gift.bean.GiftInfo

/** The gift panel's last tab, gift and count, recorded when it closes and loaded when it opens again. */
class GiftResultStore private constructor() {
    private var recordedTab = -1
    private var recordedGiftId = -1
    private var recordedCount = -1

    /** The tab, gift and count of the last panel once [load]ed; -1 when none was recorded. */
    var pendingTab = -1
        private set
    var giftId = -1
        private set
    var count = -1
        private set

    fun recordGiftResult(tab: Int, gift: GiftInfo?, count: Int) {
        recordedTab = tab
        recordedGiftId = gift?.propsId ?: -1
        recordedCount = count
    }

    fun load() {
        pendingTab = recordedTab
        giftId = recordedGiftId
        count = recordedCount
    }

    companion object {
        private val store = GiftResultStore()

        @JvmStatic
        fun instance() = store
    }
}
