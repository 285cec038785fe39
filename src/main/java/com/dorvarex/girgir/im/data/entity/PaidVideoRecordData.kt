package com.dorvarex.girgir.im.data.entity

/** 付费视频消息的记录 id */
class PaidVideoRecordData(var videoMsgRecordId: Long = 0)
