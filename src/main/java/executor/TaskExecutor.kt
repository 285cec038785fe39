package executor

import task.TaskRunner

/** Runs work off the main thread (TaskRunner's pool). */
object TaskExecutor {
    @JvmStatic
    fun execute(work: () -> Unit) = TaskRunner.execute(work)
}
