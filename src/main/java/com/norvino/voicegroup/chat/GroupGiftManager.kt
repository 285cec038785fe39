package com.norvino.voicegroup.chat

import com.norvino.voicegroup.gift.bean.BaseGiftData
import java.util.LinkedList

/** The group chat's gifts waiting for the display bar, in their order of arrival. */
class GroupGiftManager {
    private val gifts = LinkedList<BaseGiftData>()

    fun addGift(gift: BaseGiftData) {
        gifts.add(gift)
    }

    fun nextGift(): BaseGiftData? = gifts.poll()
}
