package com.dorvarex.girgir.framework.protect

/**
 * The record of crashes that [JavaCrashRescue] has rescued: [prepare] starts it afresh, so that
 * the next rescued crash is the first one in it.
 */
object RescueStore {

    @JvmStatic
    fun prepare() {
        JavaCrashRescue.rescued.clear()
    }
}
