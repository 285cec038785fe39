/*
 * Sends YiDun token reports to the risk gateway, each as a task on RiskUtils' executor. Before
 * that, init must store the config, read the device id and start the YiDun SDK with the app id.
 * Each report carries the config's ids, the pcid once one is known, the token source, its scene
 * and a running number. Answers and errors are only logged.
 */
package com.platform.riskcontrol.sdk.core.anti.yidun

import android.content.Context
import com.netease.yidun.YiDunToken
import com.platform.riskcontrol.sdk.core.RiskConfig
import com.platform.riskcontrol.sdk.core.anti.RiskUtils
import com.platform.riskcontrol.sdk.core.anti.network.NetworkRequest
import com.platform.riskcontrol.sdk.core.anti.network.PcidRequest
import com.platform.riskcontrol.sdk.core.anti.network.ReportTokenRequest
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.AntiGetPcid
import com.platform.riskcontrol.sdk.core.anti.proto.yidun.YiDunReport
import com.platform.riskcontrol.sdk.core.common.IToken
import logging.Log2
import tv.athena.util.ufed4
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reports YiDun tokens to the risk gateway, one at a time on RiskUtils' executor. The first report
 * asks the gateway for the device's pcid, which later reports carry.
 */
object YidunRisk {
    private const val TAG = "Anti-YidunRisk"

    private var config: RiskConfig? = null
    private var deviceId: String? = null
    /**
     * Set once when this object is first used, in ms since the epoch; every report carries the
     * same value.
     */
    private val initTime = System.currentTimeMillis()
    /**
     * The first report gets 1, and each later report the next number.
     */
    private val index = AtomicInteger()
    private val token = IToken { YiDunToken.token() }

    /**
     * Volatile because the pcid callback writes it while executor tasks read it.
     */
    @Volatile
    var pcid: String? = null
        private set

    fun init(context: Context, config: RiskConfig) {
        this.config = config
        deviceId = ufed4.ﴯ(context).ﴦ()
        YiDunToken.init(context, config.appId)
    }

    fun reportYiDunTokenAsync(uid: Long, scene: String) {
        // Before init there is no config, so nothing is sent; the call is only logged.
        val config = config ?: return Log2.d(TAG, "report before init")
        RiskUtils.getExecutor().execute {
            if (pcid == null) {
                // Asked only while no pcid is known. An empty pcid in the answer is stored as
                // null, so a later report asks again.
                PcidRequest(null, null, null).ids(config).send(uid, scene, callback { response: AntiGetPcid.PcidGetResponse ->
                    pcid = response.pcid.ifEmpty { null }
                })
            }
            ReportTokenRequest(null, config.subAppId, deviceId, pcid, null, uid, initTime, index.incrementAndGet(), token, scene, "")
                .ids(config).send(uid, scene, callback { response: YiDunReport.ReportTokenResponseProto ->
                    Log2.d(TAG, "report ${response.traceId}: ${response.code}")
                })
        }
    }

    /**
     * Sets the config's app ids on a request of any type and returns the same request, so send can
     * follow.
     */
    private fun <T : NetworkRequest<*, *>> T.ids(config: RiskConfig) = apply {
        appId = config.appId
        hdId = config.hdId
    }

    /**
     * Wraps a lambda as a Callback whose errors are only logged, never passed on.
     */
    private fun <Resp> callback(onResponse: (Resp) -> Unit) = object : NetworkRequest.Callback<Resp> {
        override fun onResponse(response: Resp) = onResponse(response)

        override fun onError(code: Int, message: String?) = Log2.d(TAG, "error $code: $message")
    }
}
