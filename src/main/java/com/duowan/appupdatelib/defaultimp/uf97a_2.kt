/*
 * Times a version check: beforeCheck stamps the start and afterCheck reports the elapsed
 * milliseconds as a stage-0 stat.
 */
package com.duowan.appupdatelib.defaultimp

import com.duowan.appupdatelib.StatisReporter
import com.duowan.appupdatelib.listener.ICheckListener
import com.yy.hiidostatis.api.StatisContent

/** The default check listener: reports how long each check took. */
class uf97a_2 : ICheckListener {
    private var startTime = 0L

    override fun beforeCheck() {
        startTime = System.currentTimeMillis()
    }

    override fun afterCheck() {
        val content = StatisContent()
        // -1 marks an afterCheck with no earlier beforeCheck. For example, a start of 1000 and a
        // current time of 1350 give 350.
        content.put("checkconsume", if (startTime == 0L) -1 else System.currentTimeMillis() - startTime)
        content.put("stage", 0)
        StatisReporter.Default.report(content)
    }
}
