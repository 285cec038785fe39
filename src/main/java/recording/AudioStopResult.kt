package recording

/**
 * 停止录音的结果（IMediaService.stopAudioRecord）
 */
class AudioStopResult
