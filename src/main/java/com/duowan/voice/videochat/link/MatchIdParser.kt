package com.duowan.voice.videochat.link

import org.json.JSONObject

/**
 * Returns 0 for null, invalid JSON, or a missing bzClientExtend or matchId.
 */
fun String?.parseMatchId(): Long {
    val json = try {
        JSONObject(this)
    } catch (ex: Exception) {
        null
    }
    return json?.run {
        optJSONObject("bzClientExtend")
    }?.run {
        optLong("matchId")
    } ?: 0L
}
