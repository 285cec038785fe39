package com.dorvarex.girgir.service.request

import com.google.protobuf.nano.MessageNano
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Requests whose answers go to handlers or come back as a ServiceResult. */
object ServiceRequest {

    /** The answer's type is the type argument of the subclass. */
    abstract class Callback<T> : ServiceCallback<T>

    /** Sends [request] and suspends until its outcome, which the matching handler also gets. */
    suspend inline fun <reified T : MessageNano> execute(
        request: RpcRequest,
        noinline successHandler: (T) -> Unit,
        noinline failureHandler: (Int, String?) -> Unit,
        noinline errorHandler: (Exception) -> Unit
    ): ServiceResult<T> = suspendCancellableCoroutine { continuation ->
        GirGirRpcService.request(request, T::class.java, { result: T ->
            successHandler(result)
            continuation.resume(ServiceResult.Success(result))
        }, { code, message ->
            failureHandler(code, message)
            continuation.resume(ServiceResult.Failure(code, message))
        }, { error ->
            errorHandler(error)
            continuation.resume(ServiceResult.Error(error))
        })
    }
}
