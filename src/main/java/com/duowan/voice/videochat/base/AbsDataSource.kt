package com.duowan.voice.videochat.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import account.AccountManager
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource
import com.duowan.voice.videochat.link.VideoChatParams
import com.girgir.proto.nano.GirgirUser
import tv.athena.core.sly.Sly

/** A data source of the current 1v1 call: it reads the call's link and other sources, and hears its bus events. */
abstract class AbsDataSource {
    init {
        Sly.subscribe(this)
    }

    fun <T> getDataSource(type: Class<T>): T? = DataSourceManager.get(type)

    fun getLinkDS(): LinkDataSource? = getDataSource(ILinkDS::class.java) as? LinkDataSource

    fun isVideoChat(): Boolean? = getLinkDS()?.isVideoCall()

    fun isCaller(): Boolean? = getLinkDS()?.isCall

    /** The peer's profile. */
    fun getUserInfo(): GirgirUser.UserInfo? = getLinkDS()?.userInfo

    fun getVideoChatParams(): VideoChatParams? = getLinkDS()?.chatParams()

    fun getCallStatusData(): LiveData<LinkStatus> = getLinkDS()?.linkStatusData ?: MutableLiveData()

    /** Who ended the call (the link's endLinkType): 2 the other side. */
    fun getEndDialogSource(): Int = getLinkDS()?.endLinkType ?: 0

    /** The call screen closes to its float window. */
    open fun minimize() {}

    protected val LinkDataSource.isIncome get() = isIncome()
    protected val LinkDataSource.isPayer get() = isPayer()
    protected val LinkDataSource.linkConnectId get() = connectId
    /** Who rang: this user on the caller's side, else the peer. */
    protected fun LinkDataSource.currentInviterUid() = if (isCall) AccountManager.getUid() else targetUid
}
