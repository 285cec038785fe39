/*
 * Abstract base frame for one seat in a room. It holds the seat's current user, click listener,
 * host flag, index and business type, and leaves every display update abstract for subclasses.
 * Callers push state in through the update methods. Clicks go out through OnSeatClickListener
 * carrying whatever userInfo the seat holds at that moment.
 */
package com.duowan.voice.room.roomlink.seat

import android.content.Context
import android.util.AttributeSet
import com.duowan.voice.videochat.api.BusinessType
import com.girgir.proto.nano.FindYouMission.UserReceiveScoreInfo
import com.girgir.proto.nano.GirgirUser.UserInfo
import com.dorvarex.girgir.framework.widget.RadiusFrameLayout

//房间麦位的抽象
abstract class SeatView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RadiusFrameLayout(context, attrs, defStyleAttr) {


    var preAudioControlStatus: Int? = 0

    /**
     * Returns true when no previous status is recorded or the new one differs; for example,
     * previous 0 and new 1 gives true. This method does not store newStatus, so
     * preAudioControlStatus changes only when a caller assigns it.
     */
    fun isAudioControlStatusChange(newStatus: Int): Boolean {
        return preAudioControlStatus == null || preAudioControlStatus != newStatus
    }


    /**
     * Each callback receives the seat's userInfo, which may be null for an empty seat.
     */
    interface OnSeatClickListener {
        fun onSeatClick(userInfo: UserInfo?)
        fun onAccostClick(userInfo: UserInfo?)
        fun onGiftClick(userInfo: UserInfo?)
    }

    var userInfo: UserInfo? = null
    var onSeatClickListener: OnSeatClickListener? = null

    var isHost = false
    var index = 0
    /**
     * Holds LIVE_ROOM_5 until updateSeatType replaces it.
     */
    var seatType: BusinessType =
        BusinessType.LIVE_ROOM_5

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * 更新麦位视图数据
     */
    abstract fun updateData(userInfo: UserInfo?, singerUid: Long? = 0, isGamePlaying: Boolean? = false)

    abstract fun visibleBlurBg(type: Int, url: String? = "")

    abstract fun updateVideoFrame(url: String? = "")

    //更新头像框
    abstract fun updateAvatarFrame(avatarFrame: String?, loops: Int? = 0)

    abstract fun updateVolumeStatus(isVolumeOn: Boolean)

    //更新麦位视图动态宽高
    abstract fun updateSize(width: Int, height: Int)
    abstract fun updateWeakNetWorkStatus(isWeakNetwork: Boolean)

    abstract fun setGiftValue(value: Long?)

    abstract fun updateSeatStatus(
        seatIndex: Int, isVideoOpen: Boolean, isMicOpen: Boolean, audioControlStatus: Int? = 0
    )

    /**
     * 更新麦位坑位排名信息
     */
    abstract fun updateRankData(data: UserReceiveScoreInfo)


    abstract fun updateSeatType(seatType: BusinessType)

    /**
     * 更新麦位坑位默认展示信息
     */
    abstract fun updateDefaultUI(
        isLinkingEmpty: Boolean?,
        defaultText: String,
        defaultSubText: String,
        defaultIconRes: Int
    )

    abstract fun updateSingingStatus(isSinging: Boolean, uid: Long)

    abstract fun updateFirstFrameRenderCallbacked(isFirstFrameRendered: Boolean)

}
