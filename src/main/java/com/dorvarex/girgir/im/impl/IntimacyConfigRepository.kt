package com.dorvarex.girgir.im.impl

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2

/** 亲密度入口的开关（配置 INTIMACY） */
object IntimacyConfigRepository {
    suspend fun fetchEntranceEnabled(): Boolean = AppConfigV2.getBoolean(AppConfigKey.INTIMACY)
}
