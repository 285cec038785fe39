package event

/** 点了与 [uid] 的守护礼物说明 */
class GuardGiftDescEvent(val uid: Long)
