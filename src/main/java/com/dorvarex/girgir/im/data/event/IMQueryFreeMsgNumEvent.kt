package com.dorvarex.girgir.im.data.event

/** 查到了能免费发给 [uid] 的消息条数 [num] */
class IMQueryFreeMsgNumEvent(val uid: Long, val num: Int)
