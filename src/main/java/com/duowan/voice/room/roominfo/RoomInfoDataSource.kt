package com.duowan.voice.room.roominfo

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.ZeusRoom

/** The room's own info: its title, cover and the modes it may take. */
class RoomInfoDataSource : ViewModel() {
    private val supportBzTypes = SafeLiveData(BusinessType.values().filter { it.value >= BusinessType.LIVE_ROOM_5.value }.map { it.value })

    fun getRoomTitle(): String = ZeusRoom.roomInfo.value?.channelInfo?.name.orEmpty()

    fun getRoomCover(): String = ZeusRoom.roomInfo.value?.baseInfo?.cover.orEmpty()

    fun getSupportBzTypes(): LiveData<List<Int>> = supportBzTypes
}
