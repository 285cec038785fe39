package com.duowan.voice.zeus.manager

import com.thunder.livesdk.ThunderEngine

/** The media engine as ThunderManager hands it out. */
class ThunderEngineWrapper(val engine: ThunderEngine) {
    /** The view [uid]'s video is drawn in. */
    val localViews = HashMap<String, android.view.View>()

    fun setLocalView(uid: String, view: android.view.View) {
        localViews[uid] = view
    }
}
