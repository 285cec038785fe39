package com.dorvarex.girgir.im.data.db.relation

import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.User

/** 一条消息和它的发送者 */
data class MsgWithUser(val msg: Msg, var user: User?) : DifferData
