package prefs

import android.content.Context
import android.content.SharedPreferences
import tv.athena.util.AppRuntime

/** Key-value settings kept in the app's shared preferences. */
class PrefStore(private val prefs: SharedPreferences) {

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    companion object {
        /** The app's default store; null before the app has started. */
        @JvmStatic
        fun getDefault(): PrefStore? = try {
            PrefStore(AppRuntime.getAppContext().getSharedPreferences("default", Context.MODE_PRIVATE))
        } catch (e: IllegalStateException) {
            null
        }
    }
}
