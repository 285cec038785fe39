package tv.athena.livesdk.repo

import android.os.Handler
import android.os.Looper
import com.dorvarex.girgir.repository.UserRepository
import tv.athena.livesdk.LiveSdk

/**
 * What the user keeps alive on the server: the channel they are in (开始/停止) and the live they
 * publish or are linked to (startLiveHeartBeat/stopLiveHeartBeat). [default] is the app's one.
 */
class HeartBeatRepo {

    /** The channel's sid, 0 while in none. */
    @Volatile
    var channelSid = 0L
        private set

    /** The live's sid, null while there is none. */
    @Volatile
    var liveSid: String? = null
        private set

    @Volatile
    var liveBzType = 0
        @JvmName("updateLiveBzType") private set

    /** The stream the user publishes in the live (uid of the stream), null while none. */
    @Volatile
    var streamUid: String? = null
        private set

    fun setLiveBzType(type: Int) {
        liveBzType = type
    }

    fun updateStreamInfo(sid: String, liveBzType: Int, uid: String, streamUid: String) {
        LiveSdk.log(TAG, "updateStreamInfo sid=$sid liveBzType=$liveBzType uid=$uid stream=$streamUid")
        this.streamUid = streamUid
    }

    fun stopPublish() {
        LiveSdk.log(TAG, "stopPublish stream=$streamUid")
    }

    fun resetPublish() {
        streamUid = null
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** The live's beat, every [BEAT_MS] while [liveSid] is set; its answer goes to LiveSdk.connectStatusFlow. */
    private val beat = object : Runnable {
        override fun run() {
            val sid = liveSid?.toLongOrNull() ?: return
            UserRepository.sendUserHeartbeatReq(sid, false)
            handler.postDelayed(this, BEAT_MS)
        }
    }

    fun startHeartBeat(sid: String, liveBzType: Int, delay: Long) {
        LiveSdk.log(TAG, "startHeartBeat sid=$sid liveBzType=$liveBzType delay=$delay")
        liveSid = sid
        this.liveBzType = liveBzType
        handler.removeCallbacks(beat)
        handler.postDelayed(beat, delay)
    }

    fun stopHeartBeat() {
        LiveSdk.log(TAG, "stopHeartBeat sid=$liveSid")
        liveSid = null
        handler.removeCallbacks(beat)
    }

    companion object {
        private const val TAG = "HeartBeatRepo"

        const val BEAT_MS = 5000L

        val default = HeartBeatRepo()

        fun startLiveHeartBeat(sid: String, liveBzType: Int, delay: Long) = default.startHeartBeat(sid, liveBzType, delay)

        fun stopLiveHeartBeat() = default.stopHeartBeat()

        /** Enters channel [sid]. */
        fun 开始(sid: Long) {
            LiveSdk.log(TAG, "channel heartbeat sid=$sid")
            default.channelSid = sid
        }

        /** Leaves the channel, and so its live. */
        fun 停止() {
            LiveSdk.log(TAG, "channel heartbeat stop sid=${default.channelSid}")
            default.channelSid = 0L
            default.stopHeartBeat()
        }
    }
}
