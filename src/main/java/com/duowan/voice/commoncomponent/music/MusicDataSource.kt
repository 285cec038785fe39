package com.duowan.voice.commoncomponent.music

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData

/** The room's songs (KTV): who sings now and the user's ordered song. */
class MusicDataSource : ViewModel() {
    private val singerUid = SafeLiveData<Long>()

    private val selfMusicRound = SafeLiveData(false)

    /** Whether the user's own song is playing. */
    fun isSelfMusicRoundData(): LiveData<Boolean> = selfMusicRound

    /** The uid singing now (none when null). */
    fun currentSingerUid(): LiveData<Long> = singerUid

    /** Before the user leaves the mic their ordered song is dropped (this room orders none); [onDone] true once none is left. */
    fun downMicrophoneCancelSong(onDone: (Boolean) -> Unit) {
        onDone(true)
    }
}
