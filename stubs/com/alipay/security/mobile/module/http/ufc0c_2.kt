// Stand-in for the Alipay device-risk SDK (not available): its HTTP client. It really sends each
// report, as JSON, to the device-risk server at the system property girgir.risk.report (read at
// each request), else at the SDK's own host.
package com.alipay.security.mobile.module.http

import android.content.Context
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object ufc0c_2 {
    const val SERVER_PROPERTY = "girgir.risk.report"

    @JvmStatic
    fun 滑(context: Context, appId: String?): a = Client(appId.orEmpty())

    private class Client(private val appId: String) : a {
        private val http = OkHttpClient()

        override fun a(request: DataReportRequest): DataReportResult {
            val json = JSONObject().put("appId", appId).put("os", request.os).put("bizType", request.bizType)
                .put("apdid", request.apdid).put("bizData", JSONObject(request.bizData)).put("deviceData", JSONObject(request.deviceData))
            val answer = post("/deviceRisk/report", json) ?: return DataReportResult().apply { resultCode = "network" }
            return DataReportResult().apply {
                success = answer.optBoolean("success")
                resultCode = answer.optString("resultCode")
                apdid = answer.optString("apdid")
                token = answer.optString("token")
            }
        }

        override fun a(aid: String): Boolean = post("/deviceRisk/check", JSONObject().put("appId", appId).put("apdid", aid))
            ?.optBoolean("valid") ?: false

        private fun post(path: String, json: JSONObject): JSONObject? = try {
            val base = System.getProperty(SERVER_PROPERTY) ?: "https://device-risk.example"
            val body = RequestBody.create(MediaType.get("application/json"), json.toString())
            http.newCall(Request.Builder().url(base + path).post(body).build()).execute().use {
                if (it.isSuccessful) JSONObject(it.body()!!.string()) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
