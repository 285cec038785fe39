package com.platform.riskcontrol.sdk.core.anti.settings

/** The risk client's settings the server hands out, by key; 0 for a key it did not set. */
class RemoteSettings(private val values: Map<String, Long> = emptyMap()) {

    object Key {
        /** The shortest time between two one-off token reports, in ms. */
        const val YD_IM_TIME_INTERVAL = "yd_im_time_interval"
    }

    fun getLong(key: String): Long = values[key] ?: 0L
}
