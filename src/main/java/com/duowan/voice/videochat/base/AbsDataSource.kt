package com.duowan.voice.videochat.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource
import com.duowan.voice.videochat.link.VideoChatParams
import com.girgir.proto.nano.GirgirUser
import tv.athena.core.sly.Sly

/** A data source of the current call: it reaches the call's other sources through DataSourceManager and hears its bus events. */
abstract class AbsDataSource {
    init {
        Sly.subscribe(this)
    }

    fun <T> getDataSource(type: Class<T>): T? = DataSourceManager.get(type)

    fun getLinkDS(): ILinkDS? = getDataSource(ILinkDS::class.java)

    protected val link get() = getLinkDS() as? LinkDataSource

    fun getTargetUid(): Long = link?.targetUid ?: 0L

    /** The call's play type: 2 for the face-mask entry's free masked video, else 0. */
    fun getPlayType(): Int = link?.sourceUid ?: 0

    fun isVideoChat(): Boolean? = link?.isVideoCall()

    fun isCaller(): Boolean? = link?.isCall

    /** The peer's profile. */
    fun getUserInfo(): GirgirUser.UserInfo? = link?.userInfo

    fun getVideoChatParams(): VideoChatParams? = link?.chatParams()

    fun getCallStatusData(): LiveData<LinkStatus> = link?.linkStatusData ?: MutableLiveData()

    /** Who ended the call (the link's endLinkType): 2 the other side. */
    fun getEndDialogSource(): Int = link?.endLinkType ?: 0

    /** The call screen closes to its float window. */
    open fun minimize() {}

    /** The call ended: this source leaves the call's sources. */
    open fun clearData() {
        DataSourceManager.unregister(this)
        Sly.unsubscribe(this)
    }
}
