/*
 * For male users whose link is END, ends the link with the target through LinkRepository, then
 * calls stopChatFinish on the main thread with the sid read at the start.
 */
package com.duowan.voice.videochat.link

import com.duowan.voice.videochat.api.LinkStatus
import gender.GenderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StopChatSuspendBlock(
    private val source: LinkDataSource,
    private val delayFinish: Boolean,
    private val finishChatActivity: Boolean?
) {

    suspend fun run() {
        val linkSid = source.sid
        if (source.linkStatusData.value == LinkStatus.END && GenderHelper.isMale()) {
            LinkRepository.endLink(source.targetUid)
        }
        withContext(Dispatchers.Main) {
            source.stopChatFinish(linkSid, delayFinish, finishChatActivity)
        }
    }
}
