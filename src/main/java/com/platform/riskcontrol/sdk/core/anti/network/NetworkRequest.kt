package com.platform.riskcontrol.sdk.core.anti.network

import com.irpcservice.IRPCService
import com.irpcservice.RPCParam
import env.EnvManager
import logging.Log2
import org.json.JSONException
import service.ServiceLocator
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One request to the risk gateway over the app's RPC transport. The subclass builds its message
 * and parses the answer; it goes to the service and function it was made with, else to those of
 * the env (the test ones in the TEST env, else the production ones).
 */
abstract class NetworkRequest<Req, Resp>(private val mEndpoint: String?, private val mMethodName: String?) {
    @JvmField
    var appId: String? = null

    @JvmField
    var hdId: String? = null

    /** Gets the parsed answer, or the error's code and text. */
    interface Callback<Resp> {
        fun onResponse(response: Resp)

        fun onError(code: Int, message: String?)
    }

    @Throws(IOException::class)
    abstract fun onParseDataBytes(data: ByteArray): Resp

    @Throws(IOException::class)
    abstract fun onParseDataStream(inputStream: InputStream): Resp

    @Throws(JSONException::class)
    abstract fun buildRequest(uid: Long, scene: String): Req

    @Throws(IOException::class)
    abstract fun onWriteDataStream(payload: Req, out: OutputStream)

    abstract fun onWriteDataBytes(payload: Req): ByteArray

    abstract fun getEndpoint(isTest: Boolean): String

    abstract fun getMethodName(isTest: Boolean): String

    abstract fun getTag(): String

    fun send(uid: Long, scene: String, callback: Callback<Resp>) {
        val isTest = EnvManager.isTestEnv()
        val endpoint = mEndpoint.takeUnless { it.isNullOrEmpty() } ?: getEndpoint(isTest)
        val method = mMethodName.takeUnless { it.isNullOrEmpty() } ?: getMethodName(isTest)
        val transport = ServiceLocator.find(IRPCService::class.java)
            ?: return callback.onError(-1, "no transport")
        val data = try {
            onWriteDataBytes(buildRequest(uid, scene))
        } catch (e: Exception) {
            return callback.onError(-1, e.message)
        }
        Log2.d(getTag(), "send $endpoint.$method")
        val param = RPCParam.Builder(endpoint).setFuncName(method).setProtoData(data).build()
        transport.rpc(param, { _, _, message ->
            val response = try {
                onParseDataBytes(message.body.data)
            } catch (e: Exception) {
                return@rpc callback.onError(-1, e.message)
            }
            callback.onResponse(response)
        }, { _, _, code, _ -> callback.onError(code.value, code.desc) })
    }
}
