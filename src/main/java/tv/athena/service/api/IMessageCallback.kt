package tv.athena.service.api

import com.google.protobuf.nano.MessageNano
import model.ServiceResponse

/** The answer of a MessageNano request, decoded into the instance [get] gives. */
interface IMessageCallback<T : MessageNano> {
    fun get(): T

    fun onMessageSuccess(v: ServiceResponse<T>)

    fun onMessageFail(errorCode: ServiceFailResult, e: Exception?)
}
