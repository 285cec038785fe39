package com.dorvarex.girgir.service.request

/** The answer of a request, decoded into a new [T]; or the failure's code and message. */
interface SignalCallBack<T> {
    fun onSuccess(result: T?)

    fun onError(code: Int, msg: String?)
}
