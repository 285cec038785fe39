package com.duowan.voice.videochat.api

/** The kind of a call or room. */
enum class BusinessType {
    VIDEO_1V1
}
