package appconfig

import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DrawableUtil
import log.Logger
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Loads the app config into AppConfigV2: the defaults from the asset [ASSET], then the values
 * cached in AppConfigManager's SharedPreferences over them.
 */
object AppConfigLoader {
    private const val TAG = "AppConfigLoader"
    const val ASSET = "app_config.json"

    @JvmStatic
    fun init() {
        val context = DrawableUtil.appContext ?: return
        AppConfigManager.init()
        val config = try {
            JSONObject(context.assets.open(ASSET).bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Logger.error(TAG, "no default config", e)
            JSONObject()
        }
        AppConfigManager.prefs?.all?.forEach { (key, value) -> config.put(key, parse(value)) }
        AppConfigV2.load(config)
        Logger.info(TAG, "app config loaded, ${config.length()} keys")
    }

    /** A cached text that holds a JSON object or array becomes that JSON value. */
    private fun parse(value: Any?): Any? {
        if (value !is String) return value
        val text = value.trim()
        if (!text.startsWith("{") && !text.startsWith("[")) return value
        return try {
            JSONTokener(text).nextValue()
        } catch (e: Exception) {
            value
        }
    }
}
