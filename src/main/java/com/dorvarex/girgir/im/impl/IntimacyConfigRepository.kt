/*
 * Decides from app config whether the intimacy entrance is shown.
 */
package com.dorvarex.girgir.im.impl

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.im.config.IntimateConfig
import gender.GenderHelper

/** 亲密聊入口的开关（配置 INTIMACY：giftInviteOpen，男用户另看 maleGiftInviteOpen） */
object IntimacyConfigRepository {
    /**
     * A missing giftInviteOpen counts as open, but a male also needs maleGiftInviteOpen to be
     * exactly true. For example, if both are null, a female sees the entrance and a male does not.
     */
    suspend fun fetchEntranceEnabled(): Boolean = AppConfigV2.getValue(AppConfigKey.INTIMACY, IntimateConfig::class.java)
        ?.let { it.giftInviteOpen != false && (!GenderHelper.isMale() || it.maleGiftInviteOpen == true) } ?: false
}
