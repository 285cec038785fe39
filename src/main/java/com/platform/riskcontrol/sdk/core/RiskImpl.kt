package com.platform.riskcontrol.sdk.core

import android.content.Context
import com.platform.riskcontrol.sdk.core.anti.AntiSchedule
import com.platform.riskcontrol.sdk.core.anti.network.NetworkRequest
import com.platform.riskcontrol.sdk.core.anti.network.SceneHwCodeRequest
import com.platform.riskcontrol.sdk.core.anti.network.VerifyRequest
import com.platform.riskcontrol.sdk.core.anti.proto.full.SdkCodeResponse
import com.platform.riskcontrol.sdk.core.anti.proto.full.VerifySdkResponse
import com.platform.riskcontrol.sdk.core.anti.yidun.YidunRisk
import event.LoginSuccessEvent
import event.LogoutEvent
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/**
 * The risk-control client as the app uses it: init keeps the config at start, a login starts the
 * token reports on AntiSchedule, and a risk check (login, quick match) gets the gateway's code for
 * its scene and has it verified.
 */
object RiskImpl {
    const val SCENE_LOGIN = "login"

    var config: RiskConfig? = null
        private set

    @JvmStatic
    fun init(context: Context, config: RiskConfig) {
        this.config = config
        YidunRisk.init(context, config)
        Sly.滑.卵(this)
    }

    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) = onLoginSuccess(event.uid)

    /** A logout ends the token reports. */
    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) = AntiSchedule.INSTANCE.stop()

    /** [uid] logged in (call on the main thread): one report at once, then one each interval. */
    @JvmStatic
    fun onLoginSuccess(uid: Long) {
        config?.let { AntiSchedule.INSTANCE.start(uid, SCENE_LOGIN, it) }
    }

    /** Tells [onResult] whether [uid] passed the check of [scene]; an error is a fail. */
    @JvmStatic
    fun doRiskCheck(uid: Long, scene: String, onResult: (Boolean) -> Unit) {
        SceneHwCodeRequest(null, null, scene).send(uid, scene, object : NetworkRequest.Callback<SdkCodeResponse> {
            override fun onResponse(response: SdkCodeResponse) =
                VerifyRequest(null, null, response.sdkCode.toByteArray(), null, 0).send(uid, scene,
                    object : NetworkRequest.Callback<VerifySdkResponse> {
                        override fun onResponse(response: VerifySdkResponse) = onResult(response.result == 1)

                        override fun onError(code: Int, message: String?) = onResult(false)
                    })

            override fun onError(code: Int, message: String?) = onResult(false)
        })
    }
}
