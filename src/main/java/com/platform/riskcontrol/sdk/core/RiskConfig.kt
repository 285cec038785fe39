package com.platform.riskcontrol.sdk.core

import com.platform.riskcontrol.sdk.core.anti.AntiSchedule
import com.platform.riskcontrol.sdk.core.anti.settings.RemoteSettings

/**
 * The risk client's config: the app's ids, whether token reports run and the time between the
 * scheduled ones (ms).
 */
class RiskConfig @JvmOverloads constructor(
    val appId: String,
    val subAppId: String? = null,
    val hdId: String? = null,
    val isEnabled: Boolean = true,
    val timeInterval: Long = AntiSchedule.SCHEDULE_TIME_INTERVAL.toLong(),
    val settings: RemoteSettings = RemoteSettings()
)
