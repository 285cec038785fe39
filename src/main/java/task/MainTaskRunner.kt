package task

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread (at once when already there). */
object MainTaskRunner {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnMain(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) work() else main.post(work)
    }
}
