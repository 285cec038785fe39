package com.duowan.voice.videochat.facemonitor

import com.duowan.voice.videochat.revenue.IRevenueDS

/** The face monitor reads the call's live time by its getter. */
internal fun IRevenueDS.getStartLiveTimeData() = startLiveTimeData
