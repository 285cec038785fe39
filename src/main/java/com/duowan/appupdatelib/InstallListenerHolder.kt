package com.duowan.appupdatelib

import com.duowan.appupdatelib.listener.IInstallListener

/** Holds the install listener of the last UpdateHelper built; the installer tells it each result. */
class InstallListenerHolder private constructor() {
    companion object Default {
        @Volatile
        var listener: IInstallListener? = null
            private set

        fun installChannelListener(listener: IInstallListener) {
            this.listener = listener
        }
    }
}
