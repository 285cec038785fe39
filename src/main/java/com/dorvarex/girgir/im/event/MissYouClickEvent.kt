package com.dorvarex.girgir.im.event

/** 点了“想你”消息 [msgUuid]，对方 [targetUid] */
class MissYouClickEvent(val targetUid: Long, val msgUuid: String)
