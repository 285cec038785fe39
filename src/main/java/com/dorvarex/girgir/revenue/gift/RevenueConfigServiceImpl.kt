package com.dorvarex.girgir.revenue.gift

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.JsonUtil

/** The revenue configuration the gift panel reads. */
class RevenueConfigServiceImpl private constructor() {

    /** Gift types whose description the panel never shows (app config NO_DESCRIPTION_GIFT_TYPES, a JSON array). */
    fun noDescriptionGiftTypes(): List<Int> =
        JsonUtil.parseList(AppConfigV2.getStringValue(AppConfigKey.NO_DESCRIPTION_GIFT_TYPES), Int::class.java) ?: emptyList()

    companion object {
        @JvmStatic
        val instance = RevenueConfigServiceImpl()
    }
}
