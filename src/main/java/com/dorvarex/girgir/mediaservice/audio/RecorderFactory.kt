package com.dorvarex.girgir.mediaservice.audio

import androidx.annotation.NonNull
import com.dorvarex.girgir.mediaservice.api.IMediaService

object RecorderFactory {

    @NonNull
    fun createRecorder(type: Int?): AbsRecorder = when(type) {
        IMediaService.TYPE_GP_HQ -> {
            AacRecorder() // aac文件更小
        }
        IMediaService.TYPE_GP_AAC -> {
            AacHqRecorder() // 硬解编码pcm->aac
        }
        IMediaService.TYPE_GP_WAV -> {
            WavRecorder() // wav文件
        }
        else -> {
            AacRecorder()
        }
    }
}
