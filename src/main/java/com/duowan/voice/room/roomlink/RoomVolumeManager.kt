package com.duowan.voice.room.roomlink

import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.duowan.voice.zeus.ThunderManager

/** The room's playback volume (0 mutes the other members); a reset room plays at the full volume again. */
object RoomVolumeManager {
    private const val FULL = 100
    private val volume = SafeLiveData(FULL)

    fun setVolume(type: Int, value: Int) {
        ThunderManager.engine?.stopAllRemoteAudioStreams(value == 0)
        volume.safeSetValue(value)
    }

    fun observeVolume(owner: LifecycleOwner, observer: (Int) -> Unit) = volume.observe(owner) { observer(it) }

    fun resumeVolume() {
        ThunderManager.engine?.stopAllRemoteAudioStreams(volume.value == 0)
    }

    fun clear() = volume.safeSetValue(FULL)
}
