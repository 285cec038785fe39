package thread

/** Runs a block now, on the caller's thread; its exception goes to [onError]. */
object ThreadUtil {
    fun run(block: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
