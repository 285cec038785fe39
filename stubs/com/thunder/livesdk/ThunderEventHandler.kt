// Stand-in for the Thunder RTC SDK (not available): the engine's event callbacks, each doing nothing by default.
package com.thunder.livesdk

abstract class ThunderEventHandler {
    class RoomStats
    class MixAudioInfo
    class MixVideoInfo

    open fun onError(errorCode: Int) {}
    open fun onJoinRoomSuccess(room: String, uid: String, elapsed: Int) {}
    open fun onLeaveRoom(stats: RoomStats?) {}
    open fun onNetworkQuality(uid: String?, txQuality: Int, rxQuality: Int) {}
    open fun onFirstLocalAudioFrameSent(elapsed: Int) {}
    open fun onFirstLocalVideoFrameSent(elapsed: Int) {}
    open fun onRemoteAudioPlay(uid: String?, elapsed: Int) {}
    open fun onRemoteAudioStopped(uid: String, stop: Boolean) {}
    open fun onRemoteVideoPlay(uid: String, width: Int, height: Int, elapsed: Int) {}
    open fun onRemoteVideoStopped(uid: String, stop: Boolean) {}
    open fun onUserJoined(uid: String, elapsed: Int) {}
    open fun onUserOffline(uid: String, reason: Int) {}
    open fun onVideoSizeChanged(uid: String, width: Int, height: Int, rotation: Int) {}
}
