/*
 * Each verification object holds its own callback: startVerify passes at once for an identified
 * user, otherwise subscribes to the event bus, starts face identification and waits for the result
 * event; isBizAvailable reads the cached scene switch configs.
 */
package com.dorvarex.girgir.login

import com.dorvarex.girgir.faceidentify.api.FaceCartifySuccessEvent
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/**
 * 实名校验：当前用户已实名认证（identificationStatus 1）即通过，否则打开真人认证，以其结果回调；业务开关取自服务端的场景开关（UserRepository.querySceneSwitch）。
 */
class BizSwitchService : IBizSwitchService {

    override fun createRealIdentifySwitchVerify(): IRealIdentifySwitchVerify = object : IRealIdentifySwitchVerify {
        private var callback: ((Boolean) -> Unit)? = null

        override fun setVerifyCompleteCallback(callback: (Boolean) -> Unit) {
            this.callback = callback
        }

        override fun startVerify(scene: Int) {
            val status = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.identificationStatus
            Logger.info("BizSwitchService", "real identify verify scene $scene status $status")
            // Status 1 calls back true without subscribing; a null status, from a missing service
            // or user, goes on to face identification.
            if (status == 1) return callback?.invoke(true) ?: Unit
            Sly.subscribe(this)
            ServiceLocator.find(IFaceIdentifyService::class.java)?.startFaceIdentify(ActivityTracker.topActivity, IFaceIdentifyService.From.ME)
        }

        @MessageBinding
        fun onFaceIdentified(event: FaceCartifySuccessEvent) {
            // Unsubscribes before calling back, so one verification handles only the first result
            // event.
            Sly.unsubscribe(this)
            callback?.invoke(event.success)
        }
    }

    /**
     * A biz is closed only when a config for its scene has an action switch that is not open; no
     * matching config means available.
     */
    override fun isBizAvailable(bizType: Int): Boolean =
        UserRepository.sceneSwitchConfigs.none { config -> config.scene == bizType && config.actionSwitchConfigs.any { !it.open } }

    override fun toastBizUnavailable() = ToastUtil.showToastRes(R.string.biz_unavailable)
}
