package com.dorvarex.girgir.framework.kt

/** The result of a call: its value, or the failure's code and message. */
sealed class ResultWrapper<out T> {
    data class Success<T>(val value: T) : ResultWrapper<T>()

    data class Failure(val code: Int, val message: String?) : ResultWrapper<Nothing>()

    val isSuccess: Boolean get() = this is Success

    fun getOrNull(): T? = (this as? Success)?.value

    companion object {
        fun <T> success(value: T): ResultWrapper<T> = Success(value)

        fun failure(code: Int, message: String?): ResultWrapper<Nothing> = Failure(code, message)
    }
}

/** ResultWrapper under the name the match repos use. */
typealias MatchResult<T> = ResultWrapper<T>

/** A log tag: the module, then the class. */
fun buildTag(name: String, module: String): String = "$module-$name"

/** This text, or [default] when it is null or empty. */
fun String?.orDefault(default: String = ""): String = if (isNullOrEmpty()) default else this
