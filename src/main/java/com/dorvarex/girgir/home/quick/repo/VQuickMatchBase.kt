/*
 * Serves as the base for quick-match repositories. The init block passes the instance to Sly, and
 * the @MessageBinding handlers then react to login and payment events. A payment event becomes a
 * true emission on the charge SharedFlow, launched on the IO scope. A login turns background music
 * off through the IBgm service when a subclass reports it active. Invite lookups read
 * matchInfoMap, a concurrent map keyed by invite id.
 */
package com.dorvarex.girgir.home.quick.repo

import auth.KickOutEvent
import auth.LoginSuccessEvent
import auth.LogoutEvent
import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.framework.kt.buildTag
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import payment.ChatEvent
import tv.athena.annotation.MessageBinding
import tv.athena.core.axis.Axis
import tv.athena.core.sly.Sly

abstract class VQuickMatchBase : IVQuickMatchRepo {
    protected var matchJob: Job? = null
    protected var bgmJob: Job? = null
    protected var chargeJob: Job? = null
    protected val TAG = buildTag("VQuickMatchBase", "VQM")
    protected val scope by lazy { CoroutineScope(Dispatchers.IO + SupervisorJob()) }
    protected val mainScope by lazy { CoroutineScope(Dispatchers.Main + SupervisorJob()) }


    protected val matchInfoMap = ConcurrentHashMap<Int, VideoMatch.MatchSuccessUnicast>()

    init {
        // This runs in the base-class init, before any subclass property initializers.
        Sly.滑.卵(this)
    }

    override fun toggleBgm(enable: Boolean, tag: String) {
        // Returns silently when no IBgm service is registered.
        val bgm = Axis.getService(IBgm::class.java) ?: return
        if (enable) {
            // The controller calls this lambda when its coroutine runs. With the default
            // isBgmEnabled of false, opening never sets the flag.
            bgm.openBgm(tag) { isBgmEnabled() }
        } else {
            bgm.closeBgm(tag)
        }
    }

    override fun chargeUnicast(): SharedFlow<Boolean> = chargeFlow
    /**
     * These defaults report no music flow and a false state unless a subclass overrides them.
     */
    override fun bgmFlow(): StateFlow<Boolean>? = null
    override fun bgmState(): Boolean = false

    /**
     * With no replay or buffer, emit suspends until every current collector takes the value, and a
     * value emitted with no collector is lost.
     */
    protected val mutableChargeFlow = MutableSharedFlow<Boolean>()
    private val chargeFlow: SharedFlow<Boolean> = mutableChargeFlow

    ////////////////////////////////////////////////////////////////////////
    /////////////////////////////// 账号信息变化监听 ///////////////////////////
    ////////////////////////////////////////////////////////////////////////
    protected open fun isBgmActive(): Boolean = false

    /**
     * 匹配背景乐功能控制
     */
    protected open fun isBgmEnabled(): Boolean = false

    @MessageBinding
    fun onKickOut(event: KickOutEvent) {

    }

    @MessageBinding
    fun logout(event: LogoutEvent) {

    }



    @MessageBinding
    fun login(event: LoginSuccessEvent) {
        // 关闭背景音乐
        if (isBgmActive()) {
            toggleBgm(false, "event.register")
        }
    }

    @MessageBinding
    fun onPayConsumeConfirmEvent(event: ChatEvent) {
        // 用户充值，通知订阅者刷新用户数据
        scope.launch {
            mutableChargeFlow.emit(true)
        }
    }

    override fun currentInviteInfo(inviteId: Int): VideoMatch.MatchSuccessUnicast? {
        // Returns null when no message is stored for the id.
        return matchInfoMap[inviteId]
    }


}
