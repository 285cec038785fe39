/*
 * Exercises the risk-control client after the app's launch tasks finish, against the server's
 * tables. start waits for launch, sets privacy consent, initialises the app's RPC service and logs
 * the local transport in as a uid. It then registers a delegating IRPCService that records every
 * RPCParam, so later requests can be checked by service and function name. send runs one
 * NetworkRequest and returns its response or error code, and reports reads a uid's token rows once
 * the risk executor has caught up. Most tests use their own uid so rows do not mix; env and the
 * server property are reset after each test.
 */
package com.dorvarex.girgir.risk

import app.http.SecureHttpClient
import app.request.SdkRequest
import com.alipay.security.mobile.module.http.ufc0c_2
import com.dorvarex.girgir.GirgirApplication
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.framework.setting.Env
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.platform.riskcontrol.sdk.core.RiskConfig
import com.platform.riskcontrol.sdk.core.RiskImpl
import com.platform.riskcontrol.sdk.core.anti.AntiSchedule
import com.platform.riskcontrol.sdk.core.anti.RiskUtils
import com.platform.riskcontrol.sdk.core.anti.network.HwSdkCodeRequest
import com.platform.riskcontrol.sdk.core.anti.network.NetworkRequest
import com.platform.riskcontrol.sdk.core.anti.network.PcidRequest
import com.platform.riskcontrol.sdk.core.anti.network.ReportTokenRequest
import com.platform.riskcontrol.sdk.core.anti.network.SceneHwCodeRequest
import com.platform.riskcontrol.sdk.core.anti.network.SdkCodeRequest
import com.platform.riskcontrol.sdk.core.anti.network.VerifyRequest
import com.platform.riskcontrol.sdk.core.anti.proto.full.SdkCodeResponse
import com.platform.riskcontrol.sdk.core.anti.proto.full.VerifySdkResponse
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.AntiGetPcid
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.HwSdkCodeResponse
import com.platform.riskcontrol.sdk.core.anti.proto.yidun.YiDunReport
import com.platform.riskcontrol.sdk.core.anti.settings.RemoteSettings
import env.EnvManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.DeviceRiskHttp
import server.Server
import service.ServiceLocator
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The risk-control client from the app's start: token reports after login, the gateway requests
 * by env, RiskUtils' padding and AES, and the device-risk reports of SecureHttpClient.
 */
@RunWith(RobolectricTestRunner::class)
class RiskControlTest {

    @After
    fun reset() {
        // The gateway test switches EnvManager.env; resetting it stops the next test from routing
        // to test services.
        EnvManager.env = Env.PRODUCT
        // Clears the server address set by the SecureHttpClient test.
        System.clearProperty(ufc0c_2.SERVER_PROPERTY)
    }

    @Test
    fun afterLoginTheTokenIsReportedAtOnceThenEachIntervalUntilLogout() {
        // 10001 is the shared login uid and may already have rows, so only rows added after this
        // count are this test's.
        val before = reports(10001).size
        StartTest.logIn()
        ShadowLooper.idleMainLooper()
        // single fails unless exactly one report, with scene login, came right after login.
        val first = reports(10001).drop(before).single()
        assertEquals("login", first.getString("scene"))
        assertTrue(first.getString("token").isNotEmpty() && first.getString("pcid").isNotEmpty())

        // Ten minutes of looper time must bring exactly one more report, with the next index and a
        // fresh token.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        val two = reports(10001)
        assertEquals(first.getInt("index") + 1, two.last().getInt("index"))
        assertNotEquals(first.getString("token"), two.last().getString("token"))

        ServiceLocator.find(ILoginService::class.java)!!.logout(null)
        // After logout, thirty more minutes add no report, so the total stays at two more than
        // before.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES)
        assertEquals(before + 2, reports(10001).size)
        StartTest.endConnection()
    }

    @Test
    fun aDisabledConfigReportsNothingAndOneOffReportsKeepTheirIntervalAndTheSchedule() {
        start(20002)
        // With isEnabled false, start schedules nothing, even over ten minutes.
        AntiSchedule.INSTANCE.start(20002, "login", RiskConfig("app", isEnabled = false))
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        assertEquals(0, reports(20002).size)

        // A 60 000 ms interval for chat reports: the second report, sent with no time passing,
        // falls inside it and is dropped.
        val limited = RiskConfig("app", settings = RemoteSettings(mapOf(RemoteSettings.Key.YD_IM_TIME_INTERVAL to 60_000L)))
        AntiSchedule.INSTANCE.doReportTokenTask(20002, "chat", limited)
        AntiSchedule.INSTANCE.doReportTokenTask(20002, "chat", limited)
        assertEquals(listOf("chat"), reports(20002).map { it.getString("scene") })

        // A one-off report leaves a running schedule going.
        AntiSchedule.INSTANCE.start(20002, "login", RiskConfig("app"))
        ShadowLooper.idleMainLooper()
        // An interval of 0 lets this chat report through right after the earlier one; the login
        // report ten minutes later shows the schedule kept running.
        AntiSchedule.INSTANCE.doReportTokenTask(20002, "chat", RiskConfig("app", settings = RemoteSettings(mapOf(RemoteSettings.Key.YD_IM_TIME_INTERVAL to 0L))))
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        AntiSchedule.INSTANCE.stop()
        assertEquals(listOf("chat", "login", "chat", "login"), reports(20002).map { it.getString("scene") })
    }

    @Test
    fun eachRequestGoesToItsEnvsServiceAndHandsTheAnswerOrErrorToItsCallback() {
        val calls = start(20003)
        // For each env, the services expected in request order: pcid, code, verify, hardware code,
        // scene code and token report; code and verify share one service.
        for ((env, services) in mapOf(
            Env.PRODUCT to listOf("svc_anti_pcid_service_intl", "svc_anti_codegetverify", "svc_anti_codegetverify",
                "svc_anti_codegetverify_service_hw", "joyyrisk_gateway_service_hw", "svc_yidun_token_service"),
            Env.TEST to listOf("joyyrisk_gateway_pcid_gn_test", "joyyrisk_gateway_service_gn_test", "joyyrisk_gateway_service_gn_test",
                "joyyrisk_gateway_pcid_hw_test", "joyyrisk_gateway_service_hw_test", "svc_yidun_token_service_test"))) {
            EnvManager.env = env
            calls.clear()
            // A null first argument lets the env choose the service; the later svc_none request
            // names one instead.
            val pcid = send(PcidRequest(null, null, null), "login") as AntiGetPcid.PcidGetResponse
            val code = send(SdkCodeRequest(null, null, "c"), "login") as SdkCodeResponse
            val verified = send(VerifyRequest(null, null, code.sdkCode.toByteArray(), null, 1), "login") as VerifySdkResponse
            val hw = send(HwSdkCodeRequest(null, null), "login") as HwSdkCodeResponse
            val scene = send(SceneHwCodeRequest(null, null, "qm"), "quickmatch") as SdkCodeResponse
            // The token supplier returns tok, and that value is what the server must store.
            val token = ReportTokenRequest(null, "sub", "dev", pcid.pcid, null, 20003, 1L, 7, { "tok" }, "login", "x")
                .apply { appId = "app" }
            val report = send(token, "ignored") as YiDunReport.ReportTokenResponseProto

            assertEquals(services, calls.map { it.serviceName })
            assertEquals(1, verified.result)
            assertTrue(pcid.pcid.isNotEmpty() && !hw.sdkCode.isEmpty && !scene.sdkCode.isEmpty && report.traceId.isNotEmpty())
            assertEquals("tok", reports(20003).last().getString("token"))
        }
        // A code passes once; another uid's code, and a service the gateway lacks, are errors.
        val code = send(SdkCodeRequest(null, null, "c"), "login") as SdkCodeResponse
        // The same code verifies once: result 1, then 0 on reuse.
        assertEquals(1, (send(VerifyRequest(null, null, code.sdkCode.toByteArray(), null, 1), "login") as VerifySdkResponse).result)
        assertEquals(0, (send(VerifyRequest(null, null, code.sdkCode.toByteArray(), null, 1), "login") as VerifySdkResponse).result)
        // uid 1 is not the logged-in 20003, so the gateway answers UNAUTHORIZED.
        assertEquals(Server.UNAUTHORIZED, send(SdkCodeRequest(null, null, "c"), "login", uid = 1))
        assertEquals(Server.NOT_FOUND, send(SdkCodeRequest("svc_none", null, "c"), "login"))
    }

    @Test
    fun aRiskCheckPassesThroughItsScenesCodeAndTheCodesVerification() {
        val calls = start(20004)
        val results = ArrayList<Boolean>()
        // For the logged-in uid the check fetches a scene code, then verifies it, and passes.
        RiskImpl.doRiskCheck(20004, "quickmatch") { results.add(it) }
        ShadowLooper.idleMainLooper()
        // For uid 1 only the scene code call is made and the check fails, giving the third
        // recorded call and false.
        RiskImpl.doRiskCheck(1, "quickmatch") { results.add(it) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false), results)
        assertEquals(listOf("AntiGetSdkCodeSceneReqHw", "AntiVerifySdkResultReq", "AntiGetSdkCodeSceneReqHw"), calls.map { it.funcName })
    }

    @Test
    fun paddingGoesOnTheLeftAndAesDecryptGivesThePlainTextBack() {
        assertEquals("007", RiskUtils.padLeft("7", 3, "0"))
        // Input already longer than the length comes back unchanged, not cut.
        assertEquals("1234", RiskUtils.padLeft("1234", 3, "0"))
        val cipher = Base64.getDecoder().decode("uZjHxci+/Ksq0tGWIXl4u4b+/inXEmg0lvgK/zhC5Ak=")
        // Decrypting with this 16-byte key must give back the known plain text.
        assertEquals("girgir risk control", String(RiskUtils.decryptAes("0123456789abcdef".toByteArray(), cipher)))
    }

    @Test
    fun secureHttpClientSendsADataReportAndReturnsTheServersAnswer() {
        val app = RuntimeEnvironment.getApplication() as GirgirApplication
        // Fails unless the launch tasks finish within 20 s.
        assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
        // The address DeviceRiskHttp.start returns is set as the property, which the client is
        // expected to read to find its server.
        System.setProperty(ufc0c_2.SERVER_PROPERTY, DeviceRiskHttp.start())
        // A null context yields no instance.
        assertNull(SecureHttpClient.getInstance(null, "app"))
        val client = SecureHttpClient.getInstance(app, app.packageName)

        // The first report, with device data, gets NEW and an apdid. Resending with that apdid
        // gets OK with the same apdid and a new token.
        val first = client.a(SdkRequest("login", deviceData = mapOf("model" to "robolectric")))
        val again = client.a(SdkRequest("login", apdid = first.apdid))
        assertTrue(first.success)
        assertEquals(listOf("NEW", "OK"), listOf(first.resultCode, again.resultCode))
        assertEquals(first.apdid, again.apdid)
        assertNotEquals(first.token, again.token)
        // The String overload is true for an apdid the server issued and false for an unknown one.
        assertTrue(client.a(first.apdid))
        assertFalse(client.a("unknown"))
        // The server refuses a report without its type: the answer is a failed one.
        assertFalse(client.a(SdkRequest("")).success)
    }

    /** The app started, its RPC service up and [uid] logged in; the params the transport sends are kept. */
    private fun start(uid: Long): MutableList<RPCParam> {
        val app = RuntimeEnvironment.getApplication() as GirgirApplication
        assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
        // Consent is set before the RPC service is initialised.
        PrivacyDialog.isPrivacyAgreed = true
        ServiceLocator.find(com.dorvarex.girgir.service.IRPCService::class.java)!!.initService()
        // The cast throws if the registered transport is not a LocalRPCService.
        val transport = ServiceLocator.find(IRPCService::class.java) as LocalRPCService
        transport.login(uid)
        val calls = ArrayList<RPCParam>()
        // Kotlin delegation forwards every other member to transport, so only rpc is intercepted.
        // Registering replaces the lookup, so requests made afterwards go through this recorder.
        ServiceLocator.register(IRPCService::class.java, object : IRPCService by transport {
            override fun rpc(param: RPCParam, success: IRPCService.IRPCSuccess, failed: IRPCService.IRPCFailed): Long {
                calls.add(param)
                return transport.rpc(param, success, failed)
            }
        })
        return calls
    }

    /** The answer of [request], or its error code. */
    private fun send(request: NetworkRequest<*, *>, scene: String, uid: Long = 20003): Any? {
        var answer: Any? = null
        // The unchecked cast lets one helper send any request type with an Any callback.
        @Suppress("UNCHECKED_CAST")
        (request as NetworkRequest<Any, Any>).send(uid, scene, object : NetworkRequest.Callback<Any> {
            override fun onResponse(response: Any) { answer = response }
            // The error code is returned in place of a response, so callers tell them apart by
            // type, Int or the response class.
            override fun onError(code: Int, message: String?) { answer = code }
        })
        // If neither callback ran during idling, send returns null.
        ShadowLooper.idleMainLooper()
        return answer
    }

    /** The token reports the server got from [uid], once the risk thread is done. */
    private fun reports(uid: Long): List<org.json.JSONObject> {
        val done = CountDownLatch(1)
        // Waits up to 10 s for a marker task on RiskUtils' executor; the assertion fails if it
        // never runs.
        RiskUtils.getExecutor().execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // optString gives the uid field as text, so it is compared with the uid's string form.
        return Server.state.table("yidunTokens").filter { it.optString("uid") == uid.toString() }
    }
}
