package com.dorvarex.girgir.profile.widget

/** The user's guard: who it is, and the guard gift ([num] of [price] diamonds) that keeps it. */
class GuardViewData(val avatarUrl: String, val num: Int, val price: Int)
