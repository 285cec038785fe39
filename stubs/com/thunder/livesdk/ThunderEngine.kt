// Stand-in for the Thunder RTC SDK (audio/video media engine; a device and renderer SDK, not available):
// an engine that keeps what the app sets (room, local streams, preview, loudspeaker) and answers a join
// with onJoinRoomSuccess and a leave with onLeaveRoom on the looper it was created with. No media flows: the media
// extra info sent in a room is kept in sentMediaExtraInfo, and the peers' comes in through receiveMediaExtraInfo.
package com.thunder.livesdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import com.thunder.livesdk.video.IVideoCaptureObserver
import com.yy.mediaframework.gpuimage.custom.IGPUProcess

class ThunderEngine private constructor(private val handler: ThunderEventHandler, looper: Looper) {
    private val main = Handler(looper)
    var room: String? = null
        private set
    var localAudioStopped = true
        private set
    var localVideoStopped = true
        private set
    var remoteAudioStopped = false
        private set
    var remoteVideoStopped = false
        private set
    val remoteVideoStoppedUids = mutableSetOf<String>()
    var previewing = false
        private set
    var loudspeaker = false
        private set
    var canvas: ThunderVideoCanvas? = null
        private set
    val publishUrls = mutableListOf<String>()
    val sentMediaExtraInfo = mutableListOf<ByteArray>()
    private var extraInfoCallback: IThunderMediaExtraInfoCallback? = null

    fun joinRoom(token: ByteArray?, sid: String, uid: String): Int {
        room = sid
        main.post { if (room == sid) handler.onJoinRoomSuccess(sid, uid, 0) }
        return 0
    }

    fun leaveRoom(): Int {
        if (room == null) return 0
        room = null
        main.post { handler.onLeaveRoom(ThunderEventHandler.RoomStats()) }
        return 0
    }

    fun updateToken(token: ByteArray?) = 0
    fun stopLocalAudioStream(stop: Boolean) = 0.also { localAudioStopped = stop }
    fun stopLocalVideoStream(stop: Boolean) = 0.also { localVideoStopped = stop }
    fun stopAllRemoteAudioStreams(stop: Boolean) = 0.also { remoteAudioStopped = stop }
    fun stopAllRemoteVideoStreams(stop: Boolean) = 0.also { remoteVideoStopped = stop }
    fun stopRemoteVideoStream(uid: String, stop: Boolean) = 0.also { if (stop) remoteVideoStoppedUids.add(uid) else remoteVideoStoppedUids.remove(uid) }
    fun enableLocalVideoCapture(enable: Boolean) = 0
    fun setLocalVideoCanvas(canvas: ThunderVideoCanvas?) = 0.also { this.canvas = canvas }
    fun startVideoPreview() = 0.also { previewing = true }
    fun stopVideoPreview() = 0.also { previewing = false }
    fun setLocalVideoMirrorMode(mode: Int) = 0
    fun setAudioSourceType(type: Int) = 0
    fun switchFrontCamera(front: Boolean) = 0
    fun addPublishOriginStreamUrl(url: String) = 0.also { publishUrls.add(url) }
    fun removePublishOriginStreamUrl(url: String) = 0.also { publishUrls.remove(url) }
    fun registerVideoCaptureTextureObserver(process: IGPUProcess?) = 0
    fun registerVideoCaptureFrameObserver(observer: IVideoCaptureObserver?) = 0
    fun enableLoudspeaker(enable: Boolean) = 0.also { loudspeaker = enable }
    fun setLoudSpeakerVolume(volume: Int) = 0
    fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback?) = 0.also { extraInfoCallback = callback }

    fun sendMediaExtraInfo(data: ByteBuffer, dataLen: Int): Int {
        if (room == null) return -1
        sentMediaExtraInfo.add(ByteArray(dataLen).also { data.duplicate().get(it) })
        return 0
    }

    /** The extra info of user [uid]'s stream in the room arrives. */
    fun receiveMediaExtraInfo(uid: String, data: ByteArray) {
        main.post { extraInfoCallback?.onRecvMediaExtraInfo(uid, ByteBuffer.wrap(data), data.size) }
    }

    companion object {
        @JvmStatic
        fun createWithLoop(context: Context?, appId: String, sceneId: Long, handler: ThunderEventHandler, looper: Looper) =
            ThunderEngine(handler, looper)
    }
}
