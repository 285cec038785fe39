package com.dorvarex.girgir.im.ui.chat.keyboard.record

import android.content.Context
import java.io.File

/** Where the chat's voice recordings go: a folder per user and session in the app's cache. */
class VoiceRecordHelper private constructor() {
    var folder: File? = null
        private set

    fun setup(uid: String, session: String, context: Context) {
        folder = File(context.cacheDir, "voice/$uid/${session.hashCode()}").apply { mkdirs() }
    }

    companion object {
        private val instance = VoiceRecordHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
