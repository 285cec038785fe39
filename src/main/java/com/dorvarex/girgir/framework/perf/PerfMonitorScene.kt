package com.dorvarex.girgir.framework.perf

/** The parts of the app whose performance is watched, each with the short name stats use. */
enum class PerfMonitorScene(private val alias: String) {
    SCENE_1V1("1v1"),
    SCENE_HOME("home"),
    SCENE_IM("im");

    fun alias(): String = alias
}
