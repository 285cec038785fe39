package com.duowan.voice.videochat.link

import com.duowan.voice.videochat.api.LinkStatus
import kotlinx.coroutines.flow.FlowCollector
import log.Logger

class HeartBeatStatusCollector(
    private val model: LinkViewModel
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        handleConnectStatus(value)
    }

    suspend fun handleConnectStatus(status: Int) {
        Logger.info(model.logTag(), "onConnectStatusFlow $status")
        // 1 resets the failure count; 2 counts only while LIVING; other values are ignored.
        when (status) {
            1 -> {
                // clear the heart beat failure count
                model.heartBeatCount = 0
            }

            // The fourth failure in a row triggers a reconnect and resets the count, so each
            // further reconnect needs four more.
            2 -> {
                if (model.getLinkStatus() == LinkStatus.LIVING) {
                    // add the count
                    model.heartBeatCount++
                    if (model.heartBeatCount > 3) {
                        // update the count to 0
                        model.heartBeatCount = 0
                        // too many failures in a row while living, reconnect
                        model.linkDataSource?.reconnect()
                    }
                }
            }
        }
    }
}
