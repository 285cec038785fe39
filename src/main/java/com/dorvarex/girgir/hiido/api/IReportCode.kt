package com.dorvarex.girgir.hiido.api

/** Reports a result code ([code]) of the operation named by [uri] (ReportCodeURI). */
interface IReportCode {
    fun report(uri: String, code: String)
}
