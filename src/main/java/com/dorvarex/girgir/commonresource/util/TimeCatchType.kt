/*
 * Lists the timing-statistics events, each with an event code, a label code and an optional
 * description; toString prints all three.
 */
package com.dorvarex.girgir.commonresource.util

/**
 * 耗时统计枚举
 */
enum class TimeCatchType(val event: String, val label: String, val desc: String = "") {

    /**
     * 启动耗时
     */
    Splash("20001", "0017", "启动耗时"),

    /**
     * 显示时间
     */
    RoomShowTime("20701", "0011", "直播间观众端UI首帧时间，视频首帧时间，音频首帧时间"),
    /**
     * 拉取消息耗时
     */
    IM_SESSION("20603", "0027", "拉取消息耗时");

    override fun toString(): String {
        return "TimeCatchType(event='$event', label='$label', desc='$desc')"
    }

}
