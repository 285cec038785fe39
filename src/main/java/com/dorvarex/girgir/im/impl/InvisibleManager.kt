/*
 * Keeps an in-memory map of who hides their online status.
 */
package com.dorvarex.girgir.im.impl

/** 谁隐藏了在线状态：[InvisibleRepository] 从服务端取来记在这里 */
object InvisibleManager {
    private val invisible = HashMap<Long, Boolean>()

    fun isInvisible(uid: Long) = invisible[uid] == true

    /**
     * Every queried uid is overwritten, so one left out of invisibleUids becomes visible. A uid
     * never queried reads false.
     */
    fun update(uids: List<Long>, invisibleUids: LongArray) = uids.forEach { invisible[it] = it in invisibleUids }
}
