// Stand-in for the Athena util SDK (not available): its app-wide key-value store over one
// SharedPreferences file; ufb88_2 is the same store under its shrunk name (ﵔ get, 虜 put).
package tv.athena.util

import android.content.Context

class SharedPrefs private constructor() {
    private val sp get() = AppRuntime.getAppContext().getSharedPreferences("athena_prefs", Context.MODE_PRIVATE)

    fun getLong(key: String, def: Long): Long = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun put(key: String, value: Long) = putLong(key, value)
    fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)
    fun getPrefs(): SharedPrefs = this
    fun ﵔ(key: String, def: Long): Long = getLong(key, def)
    fun 虜(key: String, value: Long) = putLong(key, value)

    companion object {
        @JvmField
        val instance = SharedPrefs()

        @JvmStatic
        fun instance(): SharedPrefs = instance

        @JvmStatic
        fun getInstance(): SharedPrefs = instance

        @JvmStatic
        fun prefs(): SharedPrefs = instance
    }
}

object ufb88_2 {
    @JvmStatic
    fun ﶻ(): SharedPrefs = SharedPrefs.instance

    @JvmStatic
    fun 滑(): SharedPrefs = SharedPrefs.instance
}
