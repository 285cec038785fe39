package com.dorvarex.girgir.im.data.event

/** 点了撤回提示的重新编辑：撤回的文字 [content] 放回输入框 */
class WithdrawMsgClickEvent(val content: String)
