package com.duowan.voice.room.roomrevenue

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.girgir.proto.nano.FindYouMission
import com.girgir.proto.nano.GirgirUser
import log.Logger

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

    /** Opens the gift panel for [user] (GiftBarDialog, issue 11). */
    fun showGift(activity: Activity, user: GirgirUser.UserInfo?) {
        Logger.info(TAG, "showGift ${user?.uid} in $activity")
    }

    private companion object {
        const val TAG = "RoomRevenueDataSource"
    }
}
