package com.duowan.voice.videochat.revenue

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.duowan.voice.chat.base.AVChatBaseViewModel
import com.lorranex.turnover.gift.bean.GiftInfo
import kotlinx.coroutines.launch
import service.ServiceLocator

/** The revenue bar's view model: the call's revenue data source and the gift its send-gift guide offers. */
class RevenueViewModel : AVChatBaseViewModel() {
    private val sendGiftGuideData = MutableLiveData<GiftInfo?>()

    fun getRevenueSource() = getDataSource(IRevenueDS::class.java) as? RevenueDataSource

    fun getSendGiftGuideData(): LiveData<GiftInfo?> = sendGiftGuideData

    /** The guide's gift is the one VIDEO_GIFT_GUIDE_CONFIG names, from the call's gift list. */
    fun requestSendGiftGuide() {
        val giftId = AppConfigV2.getJsonConfig(AppConfigKey.VIDEO_GIFT_GUIDE_CONFIG)?.optInt("giftId") ?: return
        viewModelScope.launch {
            sendGiftGuideData.value = ServiceLocator.getService(IGiftUIService::class.java)?.findGift(giftId, RevenueDataSource.GIFT_SCENE)
        }
    }
}

/** The revenue bar reads the user's own info as a property. */
internal val IUserService.currentUserInfo get() = getCurrentUserInfo()
