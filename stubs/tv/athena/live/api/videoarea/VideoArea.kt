// Stand-in for the Athena live SDK's video area (multi-seat video layout and remote video subscriptions;
// the SDK is not available): it keeps the seats' positions, the play type and which remote users'
// video is subscribed. No video is drawn.
package tv.athena.live.api.videoarea

import android.graphics.Bitmap
import android.view.ViewGroup

/** Where seat [index] (-1 the full screen) is drawn. */
data class VideoPositionWrapper(val index: Int, val x: Int, val y: Int, val width: Int, val height: Int)

enum class LivePublishPlayType { LIVE_PUBLISH_SINGLE, LIVE_PUBLISH_MULTI_INTERACT }

class VideoAreaManager {
    /** Subscribed remote users' uids by seat position. */
    val subscribed = HashMap<Int, String>()
    var positions: List<VideoPositionWrapper> = emptyList()
        private set
    var playType = LivePublishPlayType.LIVE_PUBLISH_SINGLE
        private set

    fun subscribe(sid: String, uid: String, position: Int) {
        subscribed[position] = uid
    }

    fun unsubscribe(sid: String, uid: String, position: Int) {
        if (subscribed[position] == uid) subscribed.remove(position)
    }

    fun setVideoPositions(positions: List<VideoPositionWrapper>, fullScreen: VideoPositionWrapper, background: Bitmap?, container: ViewGroup?) {
        this.positions = positions + fullScreen
    }

    fun setPublishPlayType(type: LivePublishPlayType) {
        playType = type
    }
}
