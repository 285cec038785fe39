package tv.athena.service.api

import model.ServiceUnPackResponse

/** The answer of a byte-array request, unpacked by the IUnPack [get] gives. */
interface IByteArrayCallback<K> {
    fun get(): K

    fun onMessageSuccess(response: ServiceUnPackResponse)

    fun onMessageFail(errorCode: ServiceFailResult, e: Exception?)
}
