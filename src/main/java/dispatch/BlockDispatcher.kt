package dispatch

import android.os.Handler
import android.os.Looper

/** Runs blocks on the main thread, after what is queued there now. */
object BlockDispatcher {
    private val main by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun dispatch(block: () -> Unit) {
        main.post(block)
    }
}
