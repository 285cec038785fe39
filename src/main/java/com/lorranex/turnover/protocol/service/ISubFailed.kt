/*
 * Failure callback of a group subscribe or unsubscribe, with sequence id.
 */
package com.lorranex.turnover.protocol.service

fun interface ISubFailed {
    fun onCallback(seqId: Long, code: Int, desc: String, info: String?)
}
