/*
 * Turns the config's background video list into a rotating sequence for the match screen.
 * loadMatchBgVideos must run first, because nextVideo and currentVideoKey read only the loaded
 * list; before that, nextVideo returns the fallback video. nextVideo, currentVideoKey and reset
 * share one index.
 */
package com.dorvarex.girgir.home.quick.vm

import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.home.data.config.MatchBgVideo
import com.dorvarex.girgir.home.data.config.QuickMatchBgVideoConfig

class VideoFlipModel : ViewModel() {

    companion object

    private val tag = "MatchBgVideo"

    private val videoConfig: QuickMatchBgVideoConfig? by lazy {
        AppConfigV2.getConfig(AppConfigKey.QUICK_MATCH_BG_VIDEO_CONFIG,QuickMatchBgVideoConfig::class.java)
    }

    /**
     * loadMatchBgVideos returns this same instance, so later reloads clear and refill the list a
     * caller holds.
     */
    private val matchBgVideos: MutableList<MatchBgVideo> = ArrayList()

    // Refills the list with the enabled background videos from the config.
    fun loadMatchBgVideos(): MutableList<MatchBgVideo> {
        // Only entries with status 1 are kept, and a missing config leaves the list empty.
        matchBgVideos.clear()
        videoConfig?.bgVideos?.let {
            it.forEach { bgVideo ->
                if (bgVideo.status == 1) {
                    matchBgVideos.add(bgVideo)
                }
            }
        }

        return matchBgVideos
    }

    /**
     * Reloading does not reset this index. If a reload shrinks the list below it, nextVideo
     * returns the fallback until reset.
     */
    private var currentIndex: Int = 0

    fun getBgVideoConfig() = videoConfig


    /**
     * For index 2 the key is "<url>-<millis>2". The timestamp makes each call unique, and a
     * missing entry yields a key starting with "null".
     */
    fun currentVideoKey(): String = matchBgVideos.getOrNull(currentIndex)?.url + "-" + System.currentTimeMillis() + currentIndex


    /**
     * A true argument advances and wraps, so size 3 steps 0,1,2,0. An empty list returns the
     * fallback and leaves the index alone.
     */
    fun nextVideo(increaseIndex: Boolean? = true): MatchBgVideo = matchBgVideos.getOrNull(currentIndex)?.apply {
        // A false or null argument returns the current video without moving, which lets callers
        // peek.
        if (increaseIndex == true) {
            currentIndex = ((currentIndex + 1) % matchBgVideos.size)
        }
    } ?: MatchBgVideo(
        "https://img-test.example/image/1710735980777.mp4",
        0
    )

    fun reset() {
        currentIndex = 0
    }

}
