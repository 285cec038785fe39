package com.dorvarex.girgir.mediaservice.audio

/** Recorder events passed to AbsRecorder.notifyStateListener. */
interface IMediaServiceAudioRecord {
    companion object {
        const val EVENT_START_RECORD_FAIL = 1
    }
}
