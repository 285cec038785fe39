package com.dorvarex.girgir.im.event

/** 点了消息里的视频通话链接；[firstCharge] 是否首充引导 */
class SpanVideoChatEvent(val firstCharge: Boolean? = null)
