package com.dorvarex.girgir.im.data.event

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean

/** [msg] 没有聊天卡而未发出：提示 [content]，买卡的提示 [bean] */
class ChatCardEmptyEvent(val msg: Msg, val content: String, val bean: NoChatCardToastBean)
