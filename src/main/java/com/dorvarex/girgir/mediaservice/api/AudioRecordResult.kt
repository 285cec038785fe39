package com.dorvarex.girgir.mediaservice.api

/**
 * 录音结果（IMediaService.startAudioRecord 的 resultCb）
 */
class AudioRecordResult
