/*
 * Declares a contract for reporting a trace and producing string trace IDs.
 */
package com.lorranex.turnover.report.trace

import ufc13.uf97a_2

interface TraceReport {

    fun doReport(trace: uf97a_2)

    fun generateTraceId(): String
}
