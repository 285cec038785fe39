package com.duowan.voice.videochat.revenue

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.base.AbsDataSource
import com.duowan.voice.videochat.event.FaceMaskDropDownEvent
import com.girgir.proto.nano.GirgirLiveplay
import cost.CostTypeData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.athena.annotation.MessageBinding

/**
 * The money side of the current call: its time since it went live (ms, counted each second), the cost
 * type, the face-mask unlock gift and the balance prompts.
 */
class RevenueDataSource : AbsDataSource(), RevenueSource {
    private val startLiveTime = MutableLiveData<Long>()
    private val costTypeData = MutableLiveData<CostTypeData>()
    private val faceMaskGiftData = MutableLiveData<GirgirLiveplay.MaskedUnlockGift>()
    private val money = MutableLiveData<String>()
    private val balanceNotEnoughTipsData = MutableLiveData(false)
    private val faceMaskBalanceTipData = MutableLiveData<Triple<Boolean, Long, Boolean>?>()
    override val anchorData: LiveData<Long> get() = startLiveTime
    override val freeInfoData = MutableLiveData<FreeInfo>()

    /** The server's last word that the paying side's balance runs out, with the seconds left. */
    class BalanceNotEnoughUnicast(val uid: Long, val timeLeft: Long)

    private var balanceNotEnoughUnicast: BalanceNotEnoughUnicast? = null

    /** Counts the call's time from when it goes live until it ends. */
    private val linkStatusObserver = Observer<LinkStatus> { status ->
        if (status != LinkStatus.LIVING) return@Observer
        costTypeData.value = CostTypeData(if (getPlayType() == 2) FACE_MASK_COST_TYPE else 1)
        getScope()?.launch {
            var seconds = 0L
            while (link?.isChatting == true) {
                startLiveTime.value = seconds++ * 1000L
                delay(1000L)
            }
        }
    }

    init {
        link?.linkStatusData?.observeForever(linkStatusObserver)
    }

    override fun getCurCostType(): Int? = costTypeData.value?.type

    override fun getStartLiveTimeData(): LiveData<Long> = startLiveTime

    override fun getFreeTime() = costTypeData.value?.getFreeTime() ?: 0L

    override fun getExpireTime() = (costTypeData.value?.getExpireTime() ?: 0L).toInt()

    override fun getMoneyData(): LiveData<String> = money

    override fun getCostType(): LiveData<CostTypeData> = costTypeData

    fun getCostTypeChangeData(): LiveData<CostTypeData> = costTypeData

    override fun getFaceMaskGiftData() = faceMaskGiftData

    fun getBalanceNotEnoughTipsData() = balanceNotEnoughTipsData

    fun getFaceMaskBalanceTipData() = faceMaskBalanceTipData

    fun getBalanceNotEnoughUnicast() = balanceNotEnoughUnicast

    fun isBalanceNotEnough() = balanceNotEnoughUnicast != null

    /** The side that earns from the call. */
    fun isAnchor() = link?.isIncome() == true

    fun getSid() = link?.sid ?: 0L

    fun getSessionId() = getSid()

    fun getBusinessType() = link?.businessType

    /** The gift channel of 1v1 calls. */
    fun getGiftScene() = GIFT_SCENE

    fun getTargetUserInfo() = getUserInfo()

    fun getScope() = link?.scope

    /** The peer's masked video was unlocked with the gift: the call leaves the face-mask mode. */
    @MessageBinding
    fun onFaceMaskDropDown(event: FaceMaskDropDownEvent) {
        costTypeData.value = CostTypeData(1)
    }

    companion object {
        const val GIFT_SCENE = 2060
        const val FACE_MASK_COST_TYPE = 2
    }
}
