// Stand-in for the Hiido stats SDK (not available): records what is reported in memory, sends nothing.
package com.yy.hiidostatis.api

import java.util.concurrent.CopyOnWriteArrayList

class HiidoSDK private constructor() {

    /** One reported item: [kind] is "appRun", "content" or "returnCode". */
    data class Report(val kind: String, val name: String, val values: Map<String, String>)

    /** Everything reported so far, oldest first. */
    val reported: MutableList<Report> = CopyOnWriteArrayList()

    fun appRun() {
        reported.add(Report("appRun", "", emptyMap()))
    }

    fun reportStatisticContentTemporary(event: String, content: StatisContent) {
        reported.add(Report("content", event, LinkedHashMap(content.content)))
    }

    fun reportReturnCode(code: Int, module: String, costMillis: Long, extra: String?) {
        reported.add(Report("returnCode", module, mapOf("code" to code.toString(), "cost" to costMillis.toString(), "extra" to extra.orEmpty())))
    }

    companion object {
        private val instance = HiidoSDK()

        @JvmStatic
        fun instance(): HiidoSDK = instance
    }
}
