package cache

import android.content.Context
import android.content.SharedPreferences
import com.dorvarex.girgir.framework.util.DrawableUtil

/** The app's small key-value stores. */
object CacheManager {
    /** The store of config-like values the app keeps between runs. */
    @JvmStatic
    fun getConfigStore(): SharedPreferences? = DrawableUtil.appContext?.getSharedPreferences("config_store", Context.MODE_PRIVATE)
}
