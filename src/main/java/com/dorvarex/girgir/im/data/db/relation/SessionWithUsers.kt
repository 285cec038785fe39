/*
 * Bundles a session, its other user and last message as one session-list row.
 */
package com.dorvarex.girgir.im.data.db.relation

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.ui.session.data.SessionItemData

/** 一个会话、它的对方和最后一条消息；会话列表里是类型 1 的行 */
data class SessionWithUsers(val session: Session, @get:JvmName("user") val user: User?, val lastMsg: Msg?) : SessionItemData {
    /** 这一行显示长期未聊的删除提示 */
    var showDeleteSessionTips = false

    override fun getItemType() = 1

    /**
     * Java-style getter kept beside the property, whose JVM getter is renamed to user so the two
     * signatures don't clash.
     */
    fun getUser() = user

    /** 对方对我隐身的记录：这里没有隐身记录 */
    fun getInvisibleRecord(): InvisibleRecord? = null

    class InvisibleRecord(private val invisible: Int) {
        fun isInvisible2Me() = invisible
    }
}
