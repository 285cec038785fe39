package com.dorvarex.girgir.service.request

import com.google.protobuf.nano.MessageNano
import tv.athena.service.api.IMessageCallback

/**
 * One request to the server: the function [functionName] of the service [serverName], with the
 * message [reqParam], or the bytes [requestObj] already encoded.
 */
class RpcRequest() {
    @JvmField
    var serverName = ""

    @JvmField
    var functionName = ""

    @JvmField
    var reqParam: MessageNano? = null

    @JvmField
    var requestObj: ByteArray? = null

    constructor(requestObj: ByteArray) : this() {
        this.requestObj = requestObj
    }

    fun getServerName() = serverName
    fun setServerName(name: String) { serverName = name }
    fun setServiceName(name: String) { serverName = name }
    fun getFunctionName() = functionName
    fun setFunctionName(name: String) { functionName = name }
    fun setMethodName(name: String) { functionName = name }
    fun getReqParam() = reqParam
    fun setReqParam(param: MessageNano) { reqParam = param }
    fun setParam(param: MessageNano) { reqParam = param }
    fun setRequestData(param: MessageNano) { reqParam = param }

    /** Sends this request; the answer is decoded into callback.get(). */
    fun <T : MessageNano> send(callback: IMessageCallback<T>) = GirGirRpcService.send(this, callback)

    override fun toString() = "RpcRequest($serverName.$functionName, ${reqParam ?: requestObj?.size})"
}

/** RpcRequest<Resp>(): a request whose caller names the answer's type [T] where it writes it. */
fun <T> RpcRequest(): RpcRequest = RpcRequest()
