package com.lorranex.turnover.gift.bean

import org.json.JSONObject

/** A gift of the gift list (or of the bag, with its [count]): type 15 is a chest; [desc] is its JSON extras. */
data class GiftInfo(
    val propsId: Int,
    val name: String,
    val type: Int,
    val currencyAmount: Long,
    val staticIcon: String,
    val description: String?,
    val desc: JSONObject?,
    val count: Int = 0
)
