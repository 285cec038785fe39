package com.duowan.voice.room.roomlink

import androidx.lifecycle.ViewModel
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import log.Logger

/** Follows the room's mode into the seat grid's kind of seats and its media mode. */
class RoomLinkViewModel : ViewModel() {
    fun onLiveModeChanged(mode: Int) {
        Logger.info(TAG, "onLiveModeChanged $mode")
        if (mode > 0) ZeusHelper.mediaMode = mode
    }

    fun onLiveBzTypeChanged(bzType: Int) {
        val type = BusinessType.fromValue(bzType) ?: return
        Logger.info(TAG, "onLiveBzTypeChanged $type")
        if (type != ZeusRoom.businessType) ZeusRoom.updateBusinessType(type)
    }

    private companion object {
        const val TAG = "RoomLinkViewModel"
    }
}
