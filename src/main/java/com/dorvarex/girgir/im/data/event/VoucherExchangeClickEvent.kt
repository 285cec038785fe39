package com.dorvarex.girgir.im.data.event

/** 点了兑换免费视频券（提示消息的 [uuid]） */
class VoucherExchangeClickEvent(val uuid: String)
