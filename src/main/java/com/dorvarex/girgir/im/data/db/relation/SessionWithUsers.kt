package com.dorvarex.girgir.im.data.db.relation

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.User

/** 一个会话、它的对方和最后一条消息 */
data class SessionWithUsers(val session: Session?, val user: User?, val lastMsg: Msg?)
