package cache

import android.content.Context
import android.content.SharedPreferences
import tv.athena.util.AppRuntime

/** The app's small key-value caches, kept in SharedPreferences: the main cache and the config cache. */
class CacheManager private constructor(private val file: String) {
    private val prefs: SharedPreferences by lazy { AppRuntime.getAppContext().getSharedPreferences(file, Context.MODE_PRIVATE) }

    @JvmOverloads
    fun getString(key: String, def: String = ""): String = prefs.getString(key, def) ?: def

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getLong(key: String, def: Long = 0L): Long = prefs.getLong(key, def)

    fun putLong(key: String, value: Long) = put(key, value)

    fun putInt(key: String, value: Int) = put(key, value)

    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)

    /** Stores a Long, Int, Boolean or String value. */
    fun put(key: String, value: Any) = prefs.edit().apply {
        when (value) {
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    /** The cache of configuration the app was sent. */
    fun getConfig(): CacheManager? = config

    companion object {
        /** The main cache, as a static call. */
        fun getPref(): CacheManager? = instance

        /** The config cache, as a static call. */
        fun getConfig(): CacheManager? = config

        @JvmStatic
        val instance = CacheManager("cache")
        private val config = CacheManager("config")

        /** The app's cache, as a static call. */
        @JvmStatic
        fun getStore(): CacheManager? = instance

        /** The store of config-like values the app keeps between runs. */
        @JvmStatic
        fun getConfigStore(): SharedPreferences? = config.prefs
    }
}
