/*
 * Keeps one on/off background-music flag in a StateFlow and exposes it read-only through bgmFlow
 * and bgmState. openBgm and closeBgm only change that flag, each inside a coroutine on the main
 * dispatcher. openBgm sets it to true only when it is currently off and the caller's stillPlay
 * callback still returns true at that moment.
 */
package com.dorvarex.girgir.home.quick.repo

import com.norvino.lifecycle.LikeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tv.athena.annotation.ServiceRegister

@ServiceRegister(serviceInterface = IBgm::class)
class BgmController: IBgm {
    private val TAG = "BgmController"

    private val mutableBgmFlow = MutableStateFlow(false)

    private val bgmStateFlow: StateFlow<Boolean> = mutableBgmFlow

    override fun bgmFlow(): StateFlow<Boolean> = bgmStateFlow

    override fun bgmState(): Boolean = mutableBgmFlow.value

    private var likeService: LikeService? = LikeService()

    /**
     * Main.immediate runs a launch inline when the caller is already on the main thread.
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val mainScope by lazy { CoroutineScope(Dispatchers.Main.immediate + SupervisorJob()) }

    override fun openBgm(tag: String, stillPlay: () -> Boolean) {
        mainScope.launch {
            // 已在播放或调用方不再需要背景乐时不处理
            if (bgmStateFlow.value || !stillPlay()) return@launch
            if (likeService == null) likeService = LikeService()
            mutableBgmFlow.value = true
        }
    }

    override fun closeBgm(tag: String) {
        mainScope.launch {
            mutableBgmFlow.value = false
        }
    }
}
