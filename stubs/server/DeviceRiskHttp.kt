// Stand-in for the Alipay device-risk server (not available): the data-report and device-id check
// APIs on HttpStub. A report names the device by its apdid; one the server does not know gets a new
// apdid ("riskApdids"), and each report a new token.
package server

import org.json.JSONObject
import java.util.UUID

object DeviceRiskHttp {
    /** Serves the APIs and returns the base URL that the system property girgir.risk.report takes. */
    fun start(): String {
        HttpStub.on("/deviceRisk/report") { req ->
            val report = JSONObject(String(req.body))
            if (report.optString("appId").isEmpty() || report.optString("bizType").isEmpty()) {
                throw Server.Failure(RiskService.BAD_REQUEST, "missing appId or bizType")
            }
            val devices = Server.state.table("riskApdids")
            val known = devices.firstOrNull { it.optString("apdid") == report.optString("apdid") }
            val device = known ?: JSONObject().put("apdid", UUID.randomUUID().toString()).also { devices.add(it) }
            device.put("token", UUID.randomUUID().toString()).put("deviceData", report.optJSONObject("deviceData"))
            val answer = JSONObject().put("success", true).put("resultCode", if (known != null) "OK" else "NEW")
                .put("apdid", device.getString("apdid")).put("token", device.getString("token"))
            HttpStub.Response(200, answer.toString().toByteArray())
        }
        HttpStub.on("/deviceRisk/check") { req ->
            val apdid = JSONObject(String(req.body)).optString("apdid")
            val valid = Server.state.table("riskApdids").any { it.optString("apdid") == apdid }
            HttpStub.Response(200, JSONObject().put("valid", valid).toString().toByteArray())
        }
        return HttpStub.url
    }
}
