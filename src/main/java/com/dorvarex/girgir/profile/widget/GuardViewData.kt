package com.dorvarex.girgir.profile.widget

import com.lorranex.turnover.gift.bean.GiftInfo

/** The user's guard: who it is, and the guard gift ([num] of [gift], [price] diamonds each) that keeps it. */
class GuardViewData(val avatarUrl: String, val num: Int, val gift: GiftInfo) {
    val price get() = gift.currencyAmount
}
