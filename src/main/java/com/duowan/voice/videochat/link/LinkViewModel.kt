/*
 * Exposes one-to-one link state by reading a link data source and a revenue source, both found in
 * initDataSource; each getter returns a fixed default while the link source is null. On creation
 * it collects the SDK connect status into a HeartBeatStatusCollector, which reads getLinkStatus
 * and updates heartBeatCount on this model.
 */
package com.duowan.voice.videochat.link

import androidx.lifecycle.viewModelScope
import com.duowan.voice.chat.base.AVChatBaseViewModel
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.api.VideoChatFrom
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.duowan.voice.videochat.revenue.RevenueSource
import kotlinx.coroutines.launch
import tv.athena.livesdk.LiveSdk

class LinkViewModel(

) : AVChatBaseViewModel() {

    // consecutive heart beat failures while the link is living
    var heartBeatCount = 0

    /**
     * Stays null until initDataSource finds an ILinkDS that is a LinkDataSource; the safe cast
     * gives null for any other implementation, and onCleared resets it.
     */
    var linkDataSource: LinkDataSource? = null
        private set

    var revenueSource: RevenueSource? = null
        private set

    init {
        // Collection starts at construction, possibly before initDataSource runs; until then
        // getLinkStatus returns null, so status 2 events do not count as failures.
        startHeartBeatCheck()
    }

    override fun onCleared() {
        super.onCleared()
        linkDataSource = null
        revenueSource = null
    }

    override fun initDataSource() {
        linkDataSource = getDataSource(ILinkDS::class.java) as? LinkDataSource
        revenueSource = getDataSource(IRevenueDS::class.java) as? RevenueSource
    }

    /**
     * 检测心跳逻辑，如果出现连续不通的情况就重连
     */
    fun startHeartBeatCheck() {
        // Tied to viewModelScope, so collection stops when the model is cleared.
        viewModelScope.launch {
            LiveSdk.connectStatusFlow.collect(HeartBeatStatusCollector(this@LinkViewModel))
        }
    }


    fun isSourceFlagSet(): Boolean {
        return linkDataSource?.isSourceFlagSet() ?: false
    }

    fun isLiveFlagSet(): Boolean {
        return linkDataSource?.liveFlagData?.value ?: false
    }

    fun isDataFlagSet(): Boolean {
        return linkDataSource?.dataFlagData?.value ?: false
    }

    fun isChatActive(): Boolean {
        return linkDataSource?.isChatActive() ?: false
    }

    fun isRemoteReady(): Boolean {
        return linkDataSource?.isRemoteReady() ?: false
    }

    fun getBusinessType(): BusinessType {
        return linkDataSource?.businessType ?: BusinessType.AUDIO_1V1
    }

    fun getSid(): Long {
        return linkDataSource?.sid ?: 0L
    }

    fun getSourceUid(): Int {
        return linkDataSource?.sourceUid ?: 0
    }

    fun getFrom(): VideoChatFrom {
        return linkDataSource?.from ?: VideoChatFrom.INVITE_FROM_IM
    }

    fun getTargetUid(): Long {
        return linkDataSource?.targetUid ?: 0L
    }

    fun getLinkStatus(): LinkStatus? {
        return linkDataSource?.linkStatusData?.value
    }
}
