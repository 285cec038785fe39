package com.duowan.voice.room.roomrevenue

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.duowan.voice.videochat.api.IMediaCenter
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.girgir.proto.nano.FindYouMission
import com.girgir.proto.nano.GirgirUser
import log.Logger
import service.ServiceLocator

/** The room's gifts: the seated users' received scores, whether applying for a seat costs, the gift panel. */
class RoomRevenueDataSource : ViewModel() {
    private val userScores = SafeLiveData<List<FindYouMission.UserReceiveScoreInfo>>()
    private val applyNeedPay = SafeLiveData(false)

    fun getUserScoreInfoLiveData(): LiveData<List<FindYouMission.UserReceiveScoreInfo>> = userScores

    fun getApplyNeedPayData(): LiveData<Boolean> = applyNeedPay

    /** Whether applying for a seat costs (the owner's room setting). */
    fun setApplyNeedPay(needPay: Boolean) = applyNeedPay.safeSetValue(needPay)

    /** The scores of [uids] (the server serves none yet: see the README). */
    fun updateUserRoomReceiveScoreByUids(uids: LongArray) {
        Logger.info(TAG, "updateUserRoomReceiveScoreByUids ${uids.toList()}")
    }

    /** Opens the gift panel for [user], the seated users to pick from; a send to all mics gives each of them the gift. */
    fun showGift(activity: Activity, user: GirgirUser.UserInfo?) {
        Logger.info(TAG, "showGift ${user?.uid} in $activity")
        val gifts = ServiceLocator.getService(IGiftUIService::class.java) ?: return
        val center = ServiceLocator.getService(IMediaCenter::class.java) ?: return
        val seated = ZeusRoom.micStreamInfos.mapNotNull { it.user?.takeIf { u -> u.uid != 0L } }.map(center::convertUserInfo)
        val sid = ZeusSession.sid
        gifts.showGiftDialog(activity as FragmentActivity, user, GIFT_CHANNEL, sid, GiftDialogScene.GIFT_DIALOG_SCENE_ROOM, users = seated,
            sendGiftCallback = { to, gift, count, isCombo, toAllMic, _, _ ->
                (if (toAllMic) seated else listOfNotNull(to)).forEach { gifts.sendGift(activity, GIFT_CHANNEL, gift, it, count, sid, isCombo) }
            })
    }

    private companion object {
        const val TAG = "RoomRevenueDataSource"
        /** The room's gift channel (the panel marks the anchor for it). */
        const val GIFT_CHANNEL = 2055
    }
}
