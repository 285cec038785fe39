package com.duowan.appupdatelib

import com.yy.hiidostatis.api.HiidoSDK
import com.yy.hiidostatis.api.StatisContent

/** Sends the update library's stats (check, download, merge and install stages) to Hiido. */
class StatisReporter private constructor() {
    companion object Default {
        const val EVENT = "appupdate"

        fun report(content: StatisContent) = HiidoSDK.instance().reportStatisticContentTemporary(EVENT, content)
    }
}
