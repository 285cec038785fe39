package com.dorvarex.girgir.hiido

import com.dorvarex.girgir.hiido.api.IReportCode
import com.yy.hiidostatis.api.HiidoSDK

/** Result codes go to Hiido's return-code report. */
class ReportCodeService : IReportCode {
    override fun report(uri: String, code: String) {
        HiidoSDK.instance().reportReturnCode(code.toIntOrNull() ?: -1, uri, 0L, code)
    }
}
