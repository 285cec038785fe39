package com.dorvarex.girgir.faceidentify.api

import android.content.Context

/** Opens the real-person (face) verification, told which screen asks for it. */
interface IFaceIdentifyService {

    enum class From(val value: Int) {
        ME(1),
        REGISTER_USER_INFO_CONFIRM(2),
        FEMALE_LIVE_PERMISSION(3)
    }

    fun startFaceIdentify(context: Context?, from: From, canSkip: Boolean = false)
}
