package app.request

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult

/** Between the SDK's report types and the adapter's; a missing answer is a failed one. */
object RequestConverter {
    @JvmStatic
    fun toDataReportRequest(request: SdkRequest) = DataReportRequest().apply {
        os = request.os
        bizType = request.bizType
        apdid = request.apdid
        bizData = request.bizData
        deviceData = request.deviceData
    }

    @JvmStatic
    fun toSdkResponse(result: DataReportResult?) =
        SdkResponse(result?.success ?: false, result?.resultCode.orEmpty(), result?.apdid.orEmpty(), result?.token.orEmpty())
}
