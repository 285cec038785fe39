package com.lorranex.turnover

import com.irpcservice.LocalRPCService
import com.lorranex.turnover.report.trace.TraceReport
import com.lorranex.turnover.service.ProtocolSender
import log.Logger
import turnover.yrpc.TurnoverYrpcService
import ufc13.uf97a_2
import java.util.UUID

/** The turnover SDK: its protocol service over the app's transport, and its pay report. */
object Turnover {
    const val CLIENT_VERSION = "1.0.0"

    var rpcService: LocalRPCService? = null
        private set

    var sender: ProtocolSender? = null
        private set

    val service = TurnoverYrpcService()

    val payReport = PayReport()

    /** Binds the protocol to [transport]; the sender also delivers the server's pushes. */
    fun init(transport: LocalRPCService): ProtocolSender {
        rpcService = transport
        return ProtocolSender(transport).also { sender = it; service.initSender(it) }
    }

    /** Trace ids of the pay steps (a top-up carries its own); traces go to the log. */
    val trace = object : TraceReport {
        override fun doReport(trace: uf97a_2) = Logger.info("PayTrace", "${trace.traceId} ${trace.step} ${trace.code}")

        override fun generateTraceId() = UUID.randomUUID().toString()
    }

    class PayReport {
        fun actPropDetail(uid: Long, time: Long, code: Int, result: String, propId: String, subCode: Int) =
            Logger.info("PayReport", "propDetail uid:$uid ${time}ms code:$code $result prop:$propId sub:$subCode")

        fun actPropList(uid: Long, time: Long, code: Int, result: String, appId: String, subCode: Int) =
            Logger.info("PayReport", "propList uid:$uid ${time}ms code:$code $result app:$appId sub:$subCode")
    }
}
