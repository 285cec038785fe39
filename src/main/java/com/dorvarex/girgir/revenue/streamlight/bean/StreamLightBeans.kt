package com.dorvarex.girgir.revenue.streamlight.bean

/** One combo step to play: its combo count, and the background level with its effect JSON. */
class StreamEffect {
    var combo: Long = 0L
    var effectUrl: String = ""
    var level: Int = 0
}

/** A combo hit arriving for the banner on show: [delay] is how long the banner waits for the next. */
data class StreamLightCombo(val combo: Long, val delay: Long, val effectUrl: String, val level: Int)

/** The gift broadcast behind a banner: its receiver, combo hits and expend JSON (sendGiftType 15 a chest). */
data class GiftBroadcastInfo(val recveruid: Long, val giftComboInfo: GiftComboInfo?, val expend: String?)

data class GiftComboInfo(val comboHits: Long)

/** One stream-light banner: sender, gift, count, combo and background level with its effect JSON. */
data class StreamLightEntry(
    val senderNick: String,
    val headUrl: String,
    val sendGiftText: String,
    val giftUrl: String,
    val giftNumber: Int,
    val comboNunber: Int,
    val level: Int,
    val effectUrl: String,
    val delayTime: Long,
    val bcInfo: GiftBroadcastInfo?
)
