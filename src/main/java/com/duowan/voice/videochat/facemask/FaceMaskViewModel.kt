package com.duowan.voice.videochat.facemask

import com.duowan.voice.chat.base.AVChatBaseViewModel
import com.duowan.voice.chat.base.DataSourceManager

/** The face-mask component's view model: the call's face-mask data source, while the call has one. */
class FaceMaskViewModel : AVChatBaseViewModel() {
    fun getDataSource() = getDataSource(IFaceMaskDS::class.java) as? FaceMaskDataSource

    /** The mask mode is over: its source leaves the call's sources. */
    fun removeDataSource(source: FaceMaskDataSource) = DataSourceManager.unregister(source)
}
