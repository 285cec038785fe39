// Stand-in for Tencent's MMKV key-value store (not served): its default instance over one
// SharedPreferences file.
package com.tencent.mmkv

import android.content.Context
import tv.athena.util.AppRuntime

class MMKV private constructor() {
    private val sp get() = AppRuntime.getAppContext().getSharedPreferences("mmkv_default", Context.MODE_PRIVATE)

    fun getLong(key: String, def: Long): Long = sp.getLong(key, def)

    fun putLong(key: String, value: Long): MMKV = apply { sp.edit().putLong(key, value).apply() }

    companion object {
        private val default = MMKV()

        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
