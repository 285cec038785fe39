package com.lorranex.meta.privacy

import log.Logger

/**
 * The privacy-compliance state as last reported: whether the user has agreed to the privacy
 * policy, whether the app was in the foreground, and whether the report came from the app's start.
 */
object CurrencyOrPropsUpdateMessage {
    private const val TAG = "PrivacyCompliance"

    @Volatile
    var agreed = false
        private set

    @Volatile
    var foreground = false
        private set

    @Volatile
    var fromStart = false
        private set

    @JvmStatic
    fun update(agreed: Boolean, foreground: Boolean, fromStart: Boolean) {
        this.agreed = agreed
        this.foreground = foreground
        this.fromStart = fromStart
        Logger.info(TAG, "agreed:$agreed foreground:$foreground fromStart:$fromStart")
    }
}
