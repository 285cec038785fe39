/*
 * Wraps the private SharedPreferences file "kv_default" behind one shared instance. Writes use
 * apply, so they reach disk in the background.
 */
package com.dorvarex.girgir.framework.kv

import android.content.Context
import android.content.SharedPreferences
import tv.athena.util.AppRuntime

/** A key-value store kept on the device. */
class KvStore private constructor(private val prefs: SharedPreferences) {

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        // The instance is created on the first getDefault call, which needs the app context to be
        // available by then.
        private val store by lazy { KvStore(AppRuntime.getAppContext().getSharedPreferences("kv_default", Context.MODE_PRIVATE)) }

        @JvmStatic
        fun getDefault() = store
    }
}
