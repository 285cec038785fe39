package com.duowan.voice.videochat.link.civilization

import tv.athena.util.SharedPrefs

/** The civilization reminder of a video call: shown once per user, hidden once its time is up. */
class CivilizationHelper {
    private var block: (() -> Unit)? = null

    fun setBlock(block: (() -> Unit)?) {
        this.block = block
    }

    fun setReminderShown(shown: Boolean) {
        SharedPrefs.getInstance().putBoolean(getKey(), shown)
    }

    /** The reminder stays [SHOW_MILLIS] after the call's 5th second. */
    fun isTimeUp(startTime: Long) = startTime > 5000L + SHOW_MILLIS

    companion object {
        private const val SHOW_MILLIS = 5000L

        @JvmStatic
        fun getKey() = "video_chat_civilization_reminder_shown"
    }
}
