package com.dorvarex.girgir.revenue.api.gift

/** 私聊页播放的礼物动画（总线事件）：是否按地址播放 [svgaUrl] */
data class IMGiftSvgaInfo(val isSvgaUrlShow: Boolean = false, val svgaUrl: String = "")
