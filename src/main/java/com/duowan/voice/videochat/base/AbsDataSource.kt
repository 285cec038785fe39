package com.duowan.voice.videochat.base

import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource

/** A data source of the current call: it reaches the call's other sources through DataSourceManager. */
abstract class AbsDataSource {
    fun <T> getDataSource(type: Class<T>): T? = DataSourceManager.get(type)

    fun getLinkDS(): ILinkDS? = getDataSource(ILinkDS::class.java)

    private val link get() = getLinkDS() as? LinkDataSource

    fun getTargetUid(): Long = link?.targetUid ?: 0L

    /** The call's play type: 2 for the face-mask entry's free masked video, else 0. */
    fun getPlayType(): Int = link?.sourceUid ?: 0

    /** The call ended: this source leaves the call's sources. */
    open fun clearData() {
        DataSourceManager.unregister(this)
    }
}
