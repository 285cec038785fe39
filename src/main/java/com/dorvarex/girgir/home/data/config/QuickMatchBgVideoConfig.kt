package com.dorvarex.girgir.home.data.config

/** The match screen's background videos (app config QUICK_MATCH_BG_VIDEO_CONFIG). */
class QuickMatchBgVideoConfig {
    var bgVideos: List<MatchBgVideo>? = null
}

/** One background video; status 1 is in use. */
data class MatchBgVideo(var url: String = "", var status: Int = 0)
