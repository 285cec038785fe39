package com.dorvarex.girgir.im.event

/** 要给 [targetUid] 发召唤消息，[from] 是入口 */
class IMSendUserCallbackMsgEvent(val targetUid: Long, val from: String?)
