/*
 * Success callback of a group subscribe or unsubscribe, with sequence id.
 */
package com.lorranex.turnover.protocol.service

fun interface ISubSuccess {
    fun onCallback(seqId: Long, info: String?)
}
