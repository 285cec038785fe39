package com.dorvarex.girgir.hiido.api

import android.content.Context
import com.yy.hiidostatis.defs.obj.Property

/**
 * Hiido 统计上报
 */
interface IHiido {

    /** 初始化统计 SDK */
    fun init(context: Context)

    /** 设备的 hdid，没有时为 null */
    fun getHdid(): String?

    /** 上报事件 eventId/label，附带属性 */
    fun sendEvent(eventId: String, label: String, property: Property)

    /** 上报事件 eventId/label，附带一段文字 */
    fun sendEvent(eventId: String, label: String, str: String = "") =
        sendEvent(eventId, label, Property().apply { if (str.isNotEmpty()) putString("str", str) })

    /** 上报事件 eventId/label，附带 key1、key2… 各项 */
    fun sendEvent(eventId: String, label: String, key1: String, vararg keys: String) =
        sendEvent(eventId, label, Property().apply { (arrayOf(key1) + keys).forEachIndexed { i, k -> putString("key${i + 1}", k) } })
}
