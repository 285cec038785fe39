package tv.athena.service.api

import model.ServiceDataResponse

/** The answer of a data request: its bytes, not decoded. */
interface IDataCallback {
    fun onMessageSuccess(response: ServiceDataResponse)

    fun onMessageFail(errorCode: ServiceFailResult, e: Exception?)
}
