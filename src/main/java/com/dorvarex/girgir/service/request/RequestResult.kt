package com.dorvarex.girgir.service.request

/** The answer of a request ([data]), or its [Failure]: the server's [Error] with its code and message, or an [exception]. */
sealed class RequestResult<out T>(val data: T?) {
    fun data(): T? = data

    class Success<T>(data: T) : RequestResult<T>(data)

    open class Failure<T>(val exception: Exception?) : RequestResult<T>(null)

    class Error<T>(val code: Int, val message: String?) : Failure<T>(null)
}
