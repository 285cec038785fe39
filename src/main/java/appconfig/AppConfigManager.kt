package appconfig

import android.content.Context
import android.content.SharedPreferences
import com.dorvarex.girgir.framework.util.DrawableUtil

/**
 * Prepares the app-config store: opens its cache, the SharedPreferences file [PREFS_NAME], where
 * config values are kept one entry per key (a JSON text or a plain value) over the defaults.
 */
object AppConfigManager {
    const val PREFS_NAME = "app_config"

    @Volatile
    var prefs: SharedPreferences? = null
        private set

    @JvmStatic
    fun init() {
        if (prefs == null) prefs = DrawableUtil.appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
