package com.duowan.voice.videochat.facemask

/** The face-mask mode's data of a call. */
class FaceMaskDataSource {
    /** The mask's free-time bar: seconds gone of [totalSeconds]. */
    data class FaceMaskProgressViewStatus(val seconds: Int, val totalSeconds: Int)
}
