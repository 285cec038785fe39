package com.duowan.appupdatelib.utils

import com.duowan.appupdatelib.StatisReporter
import com.yy.hiidostatis.api.StatisContent

object ReportUtils {
    /** Reports an update error: 501 a failed check, 502 a failed download, 505 a file whose MD5 is wrong. */
    @JvmStatic
    fun reportErrorCode(code: Int) {
        val content = StatisContent()
        content.put("errorcode", code)
        StatisReporter.Default.report(content)
    }
}
