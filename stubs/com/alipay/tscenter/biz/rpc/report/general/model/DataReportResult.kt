// Stand-in for the Alipay device-risk SDK (not available): the server's answer to a data report.
package com.alipay.tscenter.biz.rpc.report.general.model

class DataReportResult {
    var success = false
    var resultCode = ""
    var apdid = ""
    var token = ""
}
