// Stand-in for the Hummer IM SDK (not available): its stats reports, kept in memory.
package com.syroren.im._internals.bridge.helper

object Reporting {
    object StatsReporter {
        val reports = ArrayList<String>()

        @JvmStatic
        fun reportReturnCode(code: Int, name: String, id: Long, desc: String?) {
            reports.add("$name#$id=$code $desc")
        }

        @JvmStatic
        fun reportContent(name: String, params: Map<String, String>) {
            reports.add("$name $params")
        }
    }
}
