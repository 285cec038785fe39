package com.dorvarex.girgir.service.request

/** The answer of a request ([data]), or the server's [Error] with its code and message. */
sealed class RequestResult<out T>(val data: T?) {
    class Success<T>(data: T) : RequestResult<T>(data)

    class Error<T>(val code: Int, val message: String?) : RequestResult<T>(null)
}
