package tv.athena.service.api

/** The outcome of a broadcast-group subscription or unsubscription. */
interface ISubscribeGroupTypeCallback {
    fun onSuccess(context: String, seq: Long)

    fun onFail(result: ServiceFailResult, e: Exception?)
}
