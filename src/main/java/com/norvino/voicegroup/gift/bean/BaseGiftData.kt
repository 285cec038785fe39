package com.norvino.voicegroup.gift.bean

/**
 * A gift shown on the group chat's display bar. Gifts of one combo ([comboId]) from one sender to
 * one receiver are one group; [target] is the combo's count so far, 0 when the gift only adds [count].
 */
open class BaseGiftData(
    var giftId: Int = 0,
    var count: Int = 1,
    var target: Int = 0,
    var price: Int = 0,
    var senderUid: Long = 0L,
    var recvUid: Long = 0L,
    var recvNickName: String = "",
    var comboId: String? = null,
    var isMyGift: Boolean = false,
    var isBoxGift: Boolean = false
) {
    val groupId: String
        get() = "$senderUid-$recvUid-$giftId-$comboId"

    fun sameGroup(other: BaseGiftData?): Boolean = other != null && other.groupId == groupId

    override fun toString() = "BaseGiftData(giftId=$giftId, target=$target, count=$count, group=$groupId)"
}
