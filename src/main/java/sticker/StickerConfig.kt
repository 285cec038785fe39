/*
 * Holds sticker hint, count and names as process-wide mutable fields, loading the living-room
 * sticker name lazily from cached config.
 */
package sticker

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2

import cache.CacheManager

object StickerConfig {

    var stickerHint = ""
    var stickerCount = 0
    var cachedStickerName: String = ""
        get() {
            // A blank value is re-read from the cache on every access, so a missing key stays
            // empty and is retried next time.
            if (field.isBlank()) {
                field = CacheManager.instance.getConfig()?.getString("livingRoomStickerName") ?: ""
            }
            return field
        }
    var defaultStickerName: String =  AppConfigV2.getString(AppConfigKey.VIDEO_CHAT_DEFAULT_STICKER_NAME)

}
