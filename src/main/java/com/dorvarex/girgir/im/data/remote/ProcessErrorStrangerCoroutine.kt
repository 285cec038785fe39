/*
 * Works like the limit handler and posts two system messages to the receiver's conversation. Here
 * the first text comes from the error's description when it has one, and the second is the same
 * fixed send-gift notice.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.syroren.im.Error
import com.syroren.im.model.chat.Message

internal class ProcessErrorStrangerCoroutine(
    private val message: Message,
    private val err: Error?,
    private val source: IMRemoteDataSource
) {
    suspend operator fun invoke() {
        val msg = Msg(message.receiver.id)
        // Prefer the server's description; fall back to the local limit text
        val text = err?.desc.let {
            if (it.isNullOrEmpty()) {
                ResourceStrings.getString(R.string.im_stranger_messages_limit)
            } else it
        }
        msg.systemMsgInfo = SystemMsgInfo(text)
        source.msgCallback.onNewMsg(msg)
        val msg2 = Msg(message.receiver.id)
        val text2 =
            ResourceStrings.getString(R.string.im_stranger_messages_limit_sendgift_3)
        msg2.systemMsgInfo = SystemMsgInfo(text2)
        source.msgCallback.onNewMsg(msg2)
    }
}
