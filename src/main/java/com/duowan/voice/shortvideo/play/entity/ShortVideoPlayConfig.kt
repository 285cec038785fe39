package com.duowan.voice.shortvideo.play.entity

/** The app config SHORT_VIDEO_PLAY_CONFIG; times in milliseconds, preloadPercent a share of the file. */
data class ShortVideoPlayConfig(
    var countDownTime: Int? = null,
    var playNextAfterComplete: Boolean? = null,
    var preloadEnable: Boolean? = null,
    var preloadPercent: Float? = null,
    var dateTipsText: String? = null
)
