package com.dorvarex.girgir.service.request

/** The outcome of a request: its answer, the server's failure, or an error on this side. */
sealed class ServiceResult<out T> {
    data class Success<T>(@JvmField val data: T) : ServiceResult<T>()

    data class Failure(val code: Int, val message: String?, val exception: Exception? = null) : ServiceResult<Nothing>()

    data class Error(val exception: Exception?) : ServiceResult<Nothing>() {
        val message: String? get() = exception?.message
    }

    val isSuccess: Boolean get() = this is Success

    fun getSuccess(): T? = (this as? Success)?.data

    fun getData(): T? = getSuccess()
}
