/*
 * Exposes the quick-match screen's config-driven texts and background video config, and forwards
 * match state and start or cancel calls to a repository found through the service locator. Each
 * config value and the repository are looked up once, on first access, through lazy delegates.
 * Config reads fall back to built-in defaults when they throw. Every repository-backed member
 * yields null or false when no repository service is found, so callers must handle its absence.
 */
package com.dorvarex.girgir.home.quick.vm

import androidx.lifecycle.ViewModel
import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.kt.orDefault
import com.dorvarex.girgir.home.data.config.QuickMatchBgVideoConfig
import com.dorvarex.girgir.home.quick.repo.IVQuickMatchMaleRepo
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import service.ServiceLocator

internal class VQMthViewMainModel : ViewModel() {
    /**
     * Each element of the "array" entry is stored as a string. A missing config or missing array
     * gives an empty list, not the default; only an exception gives the one-entry default.
     */
    val randomTextList : ArrayList<String> by lazy {
        runCatching {
            val textConfig = AppConfigV2.getJsonConfig(AppConfigKey.VIDEO_QUICK_MATCH_RANDOM_TEXT)
            val textArray = textConfig?.optJSONArray("array")
            ArrayList<String>().also {
                textArray?.let {array->
                    for (index in 0 until array.length()) {
                        val text = array[index].toString()
                        it.add(text)
                    }
                }
            }
        }.getOrNull() ?: arrayListOf("速配")
    }

    val explainText : String by lazy {
        runCatching {
            val textConfig = AppConfigV2.getJsonConfig(AppConfigKey.VIDEO_QUICK_MATCH_RANDOM_TEXT)
            // A null config leads to the same default text through the outer elvis.
            textConfig?.optString("explain")?.orDefault("速配说明")
        }.getOrNull() ?: "速配说明"
    }

    /**
     * Reads the same config key as VideoFlipModel; it is null when the config is absent.
     */
    val videoConfig : QuickMatchBgVideoConfig? by lazy{
        AppConfigV2.getConfig(AppConfigKey.QUICK_MATCH_BG_VIDEO_CONFIG,QuickMatchBgVideoConfig::class.java)
    }


    /**
     * Kotlin's lazy caches a null result too, so a service that is missing on first access stays
     * missing for this instance.
     */
    val repo : IVQuickMatchMaleRepo? by lazy {
        ServiceLocator.getService(IVQuickMatchMaleRepo::class.java)
    }

    /**
     * These getters read through the cached repo on every access, so they return the repository's
     * own flows and flags.
     */
    val matchEvents: SharedFlow<Boolean>?
        get() = repo?.matchEvents

    val isInMatch: Boolean get() = repo?.isInMatch ?: false

    val matchState: StateFlow<Boolean>? get() = repo?.matchState

    val queryIndexState: StateFlow<VideoMatch.QueryIndexStateResp>? get() = repo?.queryIndexState

    val isQuickMatching: Boolean get() = repo?.isQuickMatching ?: false

    val matchResultFlow: SharedFlow<Boolean>? get() = repo?.matchResultFlow

    fun setStatus(
        isInMatch: Boolean,
        from: String,
    ) {
        repo?.setStatus(isInMatch, from)
    }

    /**
     * Returns null without sending anything when there is no repository.
     */
    suspend fun startMatch(): VideoMatch.StartMatchResp? {
        return repo?.startMatch()
    }

    suspend fun cancelMatch(syncRemote: Boolean): VideoMatch.CancelMatchResp? {
        return repo?.cancelMatch(syncRemote)
    }
}
