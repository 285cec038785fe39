package guard

/** 为 [uid] 送守护礼物 [guardId]（[uidList] 同送的人），[chargeType] 付费方式，是否开财富卡 */
class GuardGiftEvent(val uid: Long, val guardId: Long, val uidList: List<Long>?, val chargeType: Int = 0, val isOpenWealthCard: Boolean = false)
