// Stand-in for the Alipay device-risk SDK (not available): one data report.
package com.alipay.tscenter.biz.rpc.report.general.model

class DataReportRequest {
    var os = "android"
    var bizType = ""
    var apdid = ""
    var bizData: Map<String, String> = emptyMap()
    var deviceData: Map<String, String> = emptyMap()
}
