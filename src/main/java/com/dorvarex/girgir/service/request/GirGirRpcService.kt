/*
 * Sends requests through the IService found in the ServiceLocator and adapts its answers to
 * several callback styles: a raw IMessageCallback, a ServiceRequest.Callback or SignalCallBack
 * whose answer type is read from its generic declaration, or three lambdas. Every path ends in
 * send, which wraps the caller's callback so that success and failure reach it on the main thread.
 */
package com.dorvarex.girgir.service.request

import android.os.Handler
import android.os.Looper
import com.google.protobuf.nano.CodedInputByteBufferNano
import com.google.protobuf.nano.CodedOutputByteBufferNano
import com.google.protobuf.nano.MessageNano
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.UUID
import model.ServiceResponse
import service.ServiceLocator
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ServiceFailResult
import tv.athena.service.api.hide.IService

/**
 * The app's requests to its server, over the registered IService. Every callback runs on the main
 * thread. A failure the server reports goes to the callbacks' fail path with the server's code; an
 * answer that does not parse goes to their error path.
 */
object GirGirRpcService {

    /** The answer of a request, decoded into the instance get() gives. */
    interface CallBack<T : MessageNano> : IMessageCallback<T>

    /**
     * Gives Java callers the object itself, so getInstance() and the static calls reach the same
     * state.
     */
    @JvmStatic
    val instance: GirGirRpcService
        get() = this

    private val main by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun <T : MessageNano> send(request: RpcRequest, callback: IMessageCallback<T>) {
        val service = ServiceLocator.find(IService::class.java)
        if (service == null) {
            // With no IService registered, nothing is sent and the callback gets a failure on the
            // main thread with a null exception.
            onMain { callback.onMessageFail(ServiceFailResult(-1, 0, 0, "no IService", 0), null) }
            return
        }
        // The encoded message wins over the raw bytes; with neither set, an empty body is sent.
        val body = request.reqParam ?: Encoded(request.requestObj ?: ByteArray(0))
        // Each send gets a fresh random UUID as its id.
        service.send(UUID.randomUUID().toString(), request.serverName, request.functionName, body, emptyMap(),
            object : IMessageCallback<MessageNano> {
                // Passed straight through, so the answer is decoded into the caller's own instance
                // and the cast below holds.
                override fun get(): MessageNano = callback.get()

                @Suppress("UNCHECKED_CAST")
                override fun onMessageSuccess(v: ServiceResponse<MessageNano>) =
                    onMain { callback.onMessageSuccess(v as ServiceResponse<T>) }

                override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) =
                    onMain { callback.onMessageFail(errorCode, e) }
            })
    }

    @JvmStatic
    fun <T : MessageNano> request(request: RpcRequest, callback: IMessageCallback<T>) = send(request, callback)

    /**
     * The answer type comes from the callback's direct superclass, so it must be declared like
     * object : ServiceRequest.Callback<GetUserResp>() with a concrete class; a type variable or a
     * deeper subclass makes typeArgument's cast throw.
     */
    @JvmStatic
    fun <T> request(request: RpcRequest, callback: ServiceRequest.Callback<T>) =
        request(request, typeArgument(callback.javaClass.genericSuperclass), callback::onSuccess, callback::onFail, callback::onError)

    /**
     * Reads the type from the callback's first implemented interface; server failures reach
     * onError with their code, local errors with code -1 and the exception's message.
     */
    @JvmStatic
    fun <T> request(request: RpcRequest, callback: SignalCallBack<T>) =
        request<T>(request, typeArgument(callback.javaClass.genericInterfaces[0]), callback::onSuccess, callback::onError) {
            callback.onError(-1, it.message)
        }

    /** Sends [request]; the answer is decoded into a new [type]. */
    fun <T> request(
        request: RpcRequest,
        type: Class<*>,
        onSuccess: (T) -> Unit,
        onFail: (Int, String?) -> Unit,
        onError: (Exception) -> Unit
    ) = send(request, object : IMessageCallback<MessageNano> {
        // Builds a new instance by reflection on each call, so type needs a no-argument
        // constructor.
        override fun get() = type.getDeclaredConstructor().newInstance() as MessageNano

        @Suppress("UNCHECKED_CAST")
        override fun onMessageSuccess(v: ServiceResponse<MessageNano>) = onSuccess(v.nanoData as T)

        override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) {
            // Only an answer that does not parse counts as an error; every other failure goes to
            // onFail with the result code.
            if (errorCode.errorType == ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value) {
                onError(e ?: Exception(errorCode.description))
            } else {
                onFail(errorCode.resultCode, errorCode.description)
            }
        }
    })

    private fun typeArgument(type: Type) = (type as ParameterizedType).actualTypeArguments[0] as Class<*>

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, before send returns; elsewhere it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /** A request body already encoded. */
    private class Encoded(private val bytes: ByteArray) : MessageNano() {
        override fun computeSerializedSize() = bytes.size

        override fun writeTo(output: CodedOutputByteBufferNano) = output.writeRawBytes(bytes)

        override fun mergeFrom(input: CodedInputByteBufferNano) = this
    }
}
