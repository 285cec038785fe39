package com.dorvarex.girgir.im.data.event

/** 消息里的链接要打开充值弹窗 */
class ShowWebViewDialogEvent(val url: String = "")
