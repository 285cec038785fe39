package com.dorvarex.girgir.login

import com.dorvarex.girgir.login.R
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.ToastUtil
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

    /** A business is closed when the app config lists its id in BIZ_UNAVAILABLE (comma separated). */
    override fun isBizAvailable(bizId: Int): Boolean =
        bizId.toString() !in AppConfigV2.getString(AppConfigKey.BIZ_UNAVAILABLE).split(',').map { it.trim() }

    override fun toastBizUnavailable() = ToastUtil.showToast(R.string.biz_unavailable)
}
