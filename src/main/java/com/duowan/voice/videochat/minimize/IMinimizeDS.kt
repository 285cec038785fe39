package com.duowan.voice.videochat.minimize

import android.content.Context

/** The call's float window. */
interface IMinimizeDS {
    fun minimize(context: Context)

    fun isMinimize(): Boolean

    /** Something outside the call (another room or call) ends it while it is minimized. */
    fun closeLinkWhenInMinimizeByOuter()
}
