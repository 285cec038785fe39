/*
 * The four states the recorder-state query can answer with.
 */
package com.dorvarex.girgir.mediaservice.api

/**
 * 录音状态（IMediaService.getAudioRecorderState）
 */
enum class AudioRecordState {
    IDLE, RECORDING, PAUSED, ERROR
}
