package com.dorvarex.girgir.login

import com.dorvarex.girgir.profile.api.IUserService
import log.Logger
import service.ServiceLocator

/**
 * 实名校验：当前用户已实名认证（identificationStatus 1）即通过。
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
            callback?.invoke(status == 1)
        }
    }
}
