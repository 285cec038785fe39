// Stand-in for the risk-control gateway (not available): the pcid, sdk-code, verification and
// YiDun token services under their production and test names. Each checks what it is sent and
// answers from it: a pcid per device fingerprint ("riskDevices"), sdk codes kept per uid and scene
// until verified ("riskCodes"), and the token reports ("yidunTokens").
package server

import com.google.protobuf.nano.MessageNano
import com.platform.riskcontrol.sdk.core.anti.proto.full.nano.SceneHwCodeRequestProto
import com.platform.riskcontrol.sdk.core.anti.proto.full.nano.SdkCodeResponse
import com.platform.riskcontrol.sdk.core.anti.proto.full.nano.VerifySdkRequest
import com.platform.riskcontrol.sdk.core.anti.proto.full.nano.VerifySdkResponse
import com.platform.riskcontrol.sdk.core.anti.proto.nano.SdkCodeRequestProto
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.nano.AntiGetPcid
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.nano.HwSdkCodeRequestProto
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.nano.HwSdkCodeResponse
import com.platform.riskcontrol.sdk.core.anti.proto.yidun.nano.YiDunReport
import org.json.JSONObject
import java.util.UUID

/**
 * Each instance registers, under its own service name, the handlers its names pick from the shared
 * handlers map, so a production name and its test name answer alike from the same tables. Every
 * handler first passes its required fields through check, which throws a 400 Failure when any of
 * them is empty. issue refuses a zero uid, or one other than a logged-in sender, and then stores a
 * random UUID as the code that the verify handler later matches and removes.
 */
class RiskService private constructor(name: String, vararg functions: String) : Server.Service(name) {
    init {
        functions.forEach { on(it, handlers.getValue(it)) }
    }

    companion object {
        const val BAD_REQUEST = 400

        private val handlers: Map<String, (Server.Call) -> MessageNano> = mapOf(
            "AntiGetPcidReqIntl" to { call ->
                val req = call.decode(AntiGetPcid.PcidGetRequest())
                val fin = check(req.scene, json(req.deviceInfo).optString("fin"))
                val devices = Server.state.table("riskDevices")
                val device = devices.firstOrNull { it.optString("fin") == fin }
                    ?: JSONObject().put("fin", fin).put("pcid", UUID.randomUUID().toString()).also { devices.add(it) }
                AntiGetPcid.PcidGetResponse().apply { pcid = device.getString("pcid") }
            },
            "AntiGetSdkCodeReq" to { call ->
                val req = call.decode(SdkCodeRequestProto())
                SdkCodeResponse().apply { sdkCode = issue(call, req.uid, check(req.scene, req.sdkVer), "") }
            },
            "AntiGetSdkCodeReqHw" to { call ->
                val req = call.decode(HwSdkCodeRequestProto())
                HwSdkCodeResponse().apply { sdkCode = issue(call, req.uid, check(req.scene), "") }
            },
            "AntiGetSdkCodeSceneReqHw" to { call ->
                val req = call.decode(SceneHwCodeRequestProto())
                SdkCodeResponse().apply { sdkCode = issue(call, req.uid, check(req.scene, req.sdkVer, req.sceneCode), req.sceneCode) }
            },
            // A payload that is a code issued to this uid and scene passes (result 1), once.
            "AntiVerifySdkResultReq" to { call ->
                val req = call.decode(VerifySdkRequest())
                val scene = check(req.scene)
                val codes = Server.state.table("riskCodes")
                val code = codes.firstOrNull {
                    it.optLong("uid") == req.uid && it.optString("scene") == scene && it.optString("code") == String(req.payload)
                }
                code?.let { codes.remove(it) }
                VerifySdkResponse().apply { result = if (code != null) 1 else 0 }
            },
            "uploadYiDunToken" to { call ->
                val req = call.decode(YiDunReport.ReportTokenProto())
                val info = json(req.deviceInfo)
                check(req.appId, req.scene, req.traceId, info.optString("sdkver"), if (req.token.isEmpty()) "" else "token")
                Server.state.table("yidunTokens").add(JSONObject().put("uid", req.uid.toLong()).put("scene", req.scene)
                    .put("token", String(req.token)).put("index", info.optInt("index")).put("pcid", info.optString("pcid")))
                YiDunReport.ReportTokenResponseProto().apply { traceId = req.traceId }
            },
        )

        val all = listOf(
            RiskService("svc_anti_pcid_service_intl", "AntiGetPcidReqIntl"),
            RiskService("joyyrisk_gateway_pcid_gn_test", "AntiGetPcidReqIntl"),
            RiskService("svc_anti_codegetverify", "AntiGetSdkCodeReq", "AntiVerifySdkResultReq"),
            RiskService("joyyrisk_gateway_service_gn_test", "AntiGetSdkCodeReq", "AntiVerifySdkResultReq"),
            RiskService("svc_anti_codegetverify_service_hw", "AntiGetSdkCodeReqHw"),
            RiskService("joyyrisk_gateway_pcid_hw_test", "AntiGetSdkCodeReqHw"),
            RiskService("joyyrisk_gateway_service_hw", "AntiGetSdkCodeSceneReqHw"),
            RiskService("joyyrisk_gateway_service_hw_test", "AntiGetSdkCodeSceneReqHw"),
            RiskService("svc_yidun_token_service", "uploadYiDunToken"),
            RiskService("svc_yidun_token_service_test", "uploadYiDunToken"),
        )

        /** The first of [fields], once all are given. */
        private fun check(vararg fields: String): String {
            if (fields.any { it.isEmpty() }) throw Server.Failure(BAD_REQUEST, "missing field")
            return fields.first()
        }

        private fun json(text: String) = runCatching { JSONObject(text) }.getOrElse { JSONObject() }

        /** A new code for [uid] (the sender, once logged in) and [scene], kept until verified. */
        private fun issue(call: Server.Call, uid: Long, scene: String, sceneCode: String): ByteArray {
            if (uid == 0L || (call.uid != 0L && call.uid != uid)) throw Server.Failure(Server.UNAUTHORIZED, "uid $uid")
            val code = UUID.randomUUID().toString()
            Server.state.table("riskCodes").add(JSONObject().put("uid", uid).put("scene", scene).put("sceneCode", sceneCode).put("code", code))
            return code.toByteArray()
        }
    }
}
