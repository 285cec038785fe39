package com.norvino.voicegroup.detail.utils

/** Told when the convene countdown starts and each second of it. */
interface OnConveneCountdownListener {
    fun onStartCountdown()

    fun onCountdown(remainingSeconds: Int)
}
