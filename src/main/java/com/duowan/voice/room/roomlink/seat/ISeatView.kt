/*
 * Declares the seat view contract: a host-seat check, pushing a user with an optional lifecycle
 * owner and game flag, a volume state, and an integer seat type.
 */
package com.duowan.voice.room.roomlink.seat

import androidx.lifecycle.LifecycleOwner
import com.girgir.proto.nano.GirgirUser.UserInfo

//房间麦位的抽象
interface ISeatView {
    //判断视图对应的麦位是否对应房主麦位
    fun isHostSeat(): Boolean

    /**
     * 更新麦位视图数据
     */
    fun updateData(userInfo: UserInfo?, owner: LifecycleOwner?, isGamePlaying: Boolean? = false)

    abstract fun updateVolumeStatus(isVolumeOn: Boolean)

    /**
     * 更新麦位坑位类型
     */
    abstract fun updateSeatType(seatType: Int)
}
