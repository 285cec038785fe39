package tv.athena.livesdk

/**
 * The result of a suspending live request: its answer, or the code and message of its failure.
 */
sealed class Ko<out T> {
    data class Success<T>(val value: T) : Ko<T>()

    data class Failure(val errorCode: Int, val errorMessage: String) : Ko<Nothing>()
}
