package com.duowan.voice.videochat.facemask

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** The face-mask state of the current call (the paid masked video mode). */
interface IFaceMaskDS {
    /** Whether the call screen shows the mask's free-time progress. */
    val faceMaskProgressViewVisibilityLiveData: MutableLiveData<Boolean>?

    /** Whether the peer's video is covered by the mask. */
    val showFaceMaskCoverData: LiveData<Boolean>

    /** Set once the gift that ends the mask was dropped down to the user. */
    val faceMaskDropDownGiftFlag: Boolean

    /** Whether the call is still in its masked time. */
    fun isInFaceMaskTime(): Boolean
}
