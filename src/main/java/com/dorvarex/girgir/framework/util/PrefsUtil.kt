/*
 * Wraps one private SharedPreferences file behind a single instance. Each call looks up the
 * preferences through AppRuntime's context, and each put uses apply, which updates memory at once
 * and writes to disk in the background.
 */
package com.dorvarex.girgir.framework.util

import android.content.Context
import tv.athena.util.AppRuntime

/** The app's own key-value store (one SharedPreferences file). */
class PrefsUtil private constructor() {
    private val sp get() = AppRuntime.getAppContext().getSharedPreferences("girgir_prefs", Context.MODE_PRIVATE)

    fun getInt(key: String, def: Int) = sp.getInt(key, def)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getBoolean(key: String, def: Boolean = false) = sp.getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getLong(key: String, def: Long) = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    companion object {
        @JvmField
        val instance = PrefsUtil()
    }
}
