/*
 * Posts two local system messages into the conversation with the message's receiver. The first is
 * a limit notice chosen by error code and the second is a fixed send-gift notice, both delivered
 * in that order through the source's message callback.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.syroren.im.Error
import com.syroren.im.model.chat.Message

internal class ProcessErrorLimitCoroutine(
    private val message: Message,
    private val err: Error?,
    private val source: IMRemoteDataSource
) {
    suspend operator fun invoke() {
        val msg = Msg(message.receiver.id)
        // Only ERROR_LIMIT gets the alternate limit text. Any other code, or a null error, gets the
        // generic one.
        val text = when (err?.code) {
            IMRemoteDataSource.ERROR_LIMIT -> ResourceStrings.getString(R.string.im_stranger_messages_limit_3)
            else -> ResourceStrings.getString(R.string.im_stranger_messages_limit)
        }
        msg.systemMsgInfo = SystemMsgInfo(text)
        source.msgCallback.onNewMsg(msg)
        // A new Msg is built for the second notice, so each callback gets its own object and the
        // first message is not changed after it was delivered.
        val msg2 = Msg(message.receiver.id)
        val text2 =
            ResourceStrings.getString(R.string.im_stranger_messages_limit_sendgift_3)
        msg2.systemMsgInfo = SystemMsgInfo(text2)
        source.msgCallback.onNewMsg(msg2)
    }
}
