package com.dorvarex.girgir.home.quick.repo

import kotlinx.coroutines.flow.StateFlow

/**
 * 匹配背景乐
 */
interface IBgm {
    fun bgmFlow(): StateFlow<Boolean>

    fun bgmState(): Boolean

    /** Opens the music unless it plays, when [stillPlay] still says so. */
    fun openBgm(tag: String, stillPlay: () -> Boolean)

    fun closeBgm(tag: String)
}
