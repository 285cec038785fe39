package com.dorvarex.girgir.mediaservice.api

/**
 * 录音结果（IMediaService.startAudioRecord 的 resultCb）: the file and its length in seconds,
 * given when the recording stops at its limit.
 */
data class AudioRecordResult(val path: String, val duration: Int)
