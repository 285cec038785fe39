package com.duowan.voice.zeus.repo

import com.dorvarex.girgir.framework.util.ActivityTracker

/** What the room keeps across starts: the last room joined. */
object ZeusAllRepository {
    private const val PREFS = "zeus_room"

    fun saveSid(sid: String) {
        ActivityTracker.context.getSharedPreferences(PREFS, 0).edit().putString("lastSid", sid).apply()
    }

    fun getSid(): String = ActivityTracker.context.getSharedPreferences(PREFS, 0).getString("lastSid", "").orEmpty()
}
