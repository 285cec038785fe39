package com.duowan.voice.videochat.api

/** Where a 1:1 call was started from. */
enum class VideoChatFrom {
    INVITE_FROM_SHORT_VIDEO,
    INVITE_FROM_MASK,
    INVITE_FROM_PROFILE,
    INVITE_FROM_IM,
    IM_FREE_VIDEO_VOUCHER_TIPS
}
