/*
 * Reads and writes string and string-set settings in the given preferences. Writes use apply,
 * which saves asynchronously, and a null read falls back to the default.
 */
package config

import android.content.SharedPreferences

/** Settings kept in [preferences]. */
open class ConfigObject(private val preferences: SharedPreferences) {
    fun getStringSet(key: String, default: Set<String>): Set<String> = preferences.getStringSet(key, default) ?: default

    fun putStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
