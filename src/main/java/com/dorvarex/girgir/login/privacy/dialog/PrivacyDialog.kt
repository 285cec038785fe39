package com.dorvarex.girgir.login.privacy.dialog

import android.content.Context
import com.dorvarex.girgir.framework.util.DrawableUtil

/**
 * The privacy dialog's answer: whether the user has agreed to the privacy policy, kept in the
 * SharedPreferences file "privacy". [init] reads it at start; setting [isPrivacyAgreed] records it.
 */
class PrivacyDialog {
    companion object {
        private const val PREFS_NAME = "privacy"
        private const val KEY_AGREED = "privacy_agreed"

        @Volatile
        private var agreed = false

        var isPrivacyAgreed: Boolean
            get() = agreed
            set(value) {
                agreed = value
                DrawableUtil.appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean(KEY_AGREED, value)?.apply()
            }

        @JvmStatic
        fun init() {
            agreed = DrawableUtil.appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getBoolean(KEY_AGREED, false) ?: false
        }

        @JvmStatic
        fun isAgreed(): Boolean = agreed
    }
}
