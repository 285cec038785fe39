package tv.athena.livesdk

import log.Logger
import tv.athena.livesdk.repo.HeartBeatRepo
import tv.athena.livesdk.repo.LiveSdkRepo

/**
 * The live SDK's entry: its log and its request repository.
 */
object LiveSdk {

    fun log(tag: String, msg: String) {
        Logger.info(tag, msg)
    }

    fun repo(): LiveSdkRepo = LiveSdkRepo

    val heartBeatRepo: HeartBeatRepo get() = HeartBeatRepo.default

    /** The heart beat's connection status: 1 a beat answered, 2 a beat failed. */
    val connectStatusFlow = kotlinx.coroutines.flow.MutableSharedFlow<Int>(extraBufferCapacity = 16)
}
