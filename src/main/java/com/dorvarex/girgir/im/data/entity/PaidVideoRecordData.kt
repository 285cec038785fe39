package com.dorvarex.girgir.im.data.entity

/** 付费视频消息的记录 id，是否还要付费才能看 */
class PaidVideoRecordData(var videoMsgRecordId: Long = 0, var needShowVideoPaidFlag: Boolean = false)
