package thread

import android.os.Handler
import android.os.Looper

/** Runs blocks on the main thread; a block's exception goes to its [onError]. */
object HandlerManager {
    private val main = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit, onError: (Throwable) -> Unit) {
        main.post {
            try {
                block()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }
}
