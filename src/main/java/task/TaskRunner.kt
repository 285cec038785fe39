package task

import log.Logger
import java.util.concurrent.Executors

/** Runs work off the main thread ([execute]) or at once ([run]); a failure goes to onError. */
object TaskRunner {
    private const val TAG = "TaskRunner"

    private val executor = Executors.newCachedThreadPool { Thread(it, "task-runner").apply { isDaemon = true } }

    private val logError: (Throwable) -> Unit = { Logger.error(TAG, "task failed", it) }

    @JvmStatic
    @JvmOverloads
    fun execute(work: () -> Unit, onError: (Throwable) -> Unit = logError) {
        executor.execute { run(work, onError) }
    }

    @JvmStatic
    fun run(work: () -> Unit, onError: (Throwable) -> Unit) {
        try {
            work()
        } catch (e: Throwable) {
            onError(e)
        }
    }
}
