package com.norvino.feedback

import android.content.Context

/**
 * 崩溃时的内存快照（hprof）
 */
interface IHprofDump {

    /**
     * config 每次调用时给出当前的 dump 配置，scene 给出当前的场景（界面与前后台）
     */
    fun init(context: Context, config: () -> String, scene: () -> String)

    /** 开始 dump，crashInfo 为触发它的崩溃信息 */
    fun startDump(context: Context, crashInfo: String?)
}
