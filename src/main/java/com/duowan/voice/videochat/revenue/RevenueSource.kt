package com.duowan.voice.videochat.revenue

import androidx.lifecycle.LiveData

/** The free minutes of a call: [freeCount] left, each [freeDuration] ms, of cost type [costType]. */
data class FreeInfo(val freeCount: Int, val freeDuration: Long, val costType: Int)

/** The revenue data source the link reads the anchor's live time and the free info from. */
interface RevenueSource : IRevenueDS {
    val anchorData: LiveData<Long>
    val freeInfoData: LiveData<FreeInfo>
}
