// Stand-in for the Thunder RTC SDK (not available): the callback of the media extra info carried along the streams.
package com.thunder.livesdk

import java.nio.ByteBuffer
import java.util.ArrayList

interface IThunderMediaExtraInfoCallback {
    fun onSendMediaExtraInfoFailedStatus(status: Int)
    fun onRecvMediaExtraInfo(userId: String?, data: ByteBuffer?, size: Int)
    fun onRecvMixAudioInfo(uid: String?, audioInfo: ArrayList<ThunderEventHandler.MixAudioInfo>?)
    fun onRecvMixVideoInfo(uid: String?, videoInfo: ArrayList<ThunderEventHandler.MixVideoInfo>?)
}
