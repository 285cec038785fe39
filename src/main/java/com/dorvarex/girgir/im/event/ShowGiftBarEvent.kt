package com.dorvarex.girgir.im.event

/** 打开礼物面板：入口 [from]，是否直接到守护页 */
class ShowGiftBarEvent(val from: String, val autoNavigateToGuardTab: Boolean? = null)
