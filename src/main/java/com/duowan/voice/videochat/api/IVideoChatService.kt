package com.duowan.voice.videochat.api

import android.content.Context

/** 1v1 通话服务 */
interface IVideoChatService {

    /** 向 [targetUid] 发起通话 */
    fun startVideoChat(context: Context, targetUid: Long, from: VideoChatFrom, businessType: BusinessType)

    /** 从聊天页向 [targetUid] 发起通话 */
    fun startChat(context: Context, targetUid: Long, from: VideoChatFrom, businessType: BusinessType) =
        startVideoChat(context, targetUid, from, businessType)

    /** 回拨 [targetUid] */
    fun startCall(context: Context, targetUid: Long, businessType: BusinessType) =
        startVideoChat(context, targetUid, VideoChatFrom.INVITE_FROM_IM, businessType)

    /** 是否已在通话的媒体房间里 */
    fun hasJoinRoom(): Boolean = isIn1v1Function()

    /** 离开当前的通话房间 */
    fun leaveCurrentRoom()

    /** 当前是否在 1v1 通话中 */
    fun isIn1v1Function(): Boolean

    /** 是否有与 [targetUid] 免费通话的时长；结果进 [hasFreeVideoTime] */
    fun fetchHasFreeVideoTime(targetUid: Long) {}

    /** 有无免费通话时长，通话服务没有时为 null */
    fun hasFreeVideoTime(): androidx.lifecycle.LiveData<Boolean>? = null

    /** 当前用户是否在麦上（不在通话中时为 false） */
    fun amIOnMicSeat(): Boolean = false

    /** 当前通话是否为视频通话（不在通话中时为 false） */
    fun isVideo(): Boolean = false

    /** 最小化时结束的通话的结束弹窗：[endSource] 是谁结束的（2 为对方） */
    fun showVCEndDialog(params: com.duowan.voice.videochat.link.VideoChatParams?, status: LinkStatus?, endSource: Int,
        isPayer: Boolean, isIncome: Boolean, connectId: Long) {}
}
