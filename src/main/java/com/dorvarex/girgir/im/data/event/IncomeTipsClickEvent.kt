package com.dorvarex.girgir.im.data.event

/** 点了消息里的收益提示：收益记录、发送者、消息时间和金币数 */
class IncomeTipsClickEvent(val recordId: Long, val senderUid: Long, val insertTime: Long, val coinNum: Long)
