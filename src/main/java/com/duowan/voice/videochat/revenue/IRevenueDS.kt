package com.duowan.voice.videochat.revenue

import androidx.lifecycle.LiveData

/** The money side of a call: its cost type, live time, free time and the balance shown. */
interface IRevenueDS {
    val curCostType: Int?
    val startLiveTimeData: LiveData<Long>
    val freeTime: Long
    val expireTime: Int
    val moneyData: LiveData<String>
}

/** The free minutes of a call: [freeCount] left, each [freeDuration] ms, of cost type [costType]. */
data class FreeInfo(val freeCount: Int, val freeDuration: Long, val costType: Int)

/** The revenue data source the link reads the anchor's live time and the free info from. */
interface RevenueSource : IRevenueDS {
    val anchorData: LiveData<Long>
    val freeInfoData: LiveData<FreeInfo>
}
