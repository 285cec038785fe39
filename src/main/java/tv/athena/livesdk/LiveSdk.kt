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
}
