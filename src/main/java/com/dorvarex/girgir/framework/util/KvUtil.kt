package com.dorvarex.girgir.framework.util

/** The key-value store as KvUtil.get() names it. */
object KvUtil {
    @JvmStatic
    fun get() = PrefsUtil.instance
}
