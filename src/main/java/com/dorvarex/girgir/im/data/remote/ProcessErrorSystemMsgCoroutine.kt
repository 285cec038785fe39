/*
 * Posts the error's description as a single system message in the receiver's conversation. Nothing
 * is posted when the error is null or its description is null or empty.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.syroren.im.Error
import com.syroren.im.model.chat.Message

internal class ProcessErrorSystemMsgCoroutine(
    private val message: Message,
    private val err: Error?,
    private val source: IMRemoteDataSource
) {
    suspend operator fun invoke() {
        val desc = err?.desc
        if (desc.isNullOrEmpty()) return
        val msg = Msg(message.receiver.id)
        msg.systemMsgInfo = SystemMsgInfo("$desc")
        source.msgCallback.onNewMsg(msg)
    }
}
