package recording

/**
 * 停止录音的结果（IMediaService.stopAudioRecord）: the file ("" when nothing was recorded) and its
 * length in seconds.
 */
data class AudioStopResult(val path: String, val duration: Int)
