package task

/** Runs work off the main thread, through TaskRunner. */
object TaskExecutor {
    @JvmStatic
    fun execute(work: () -> Unit) = TaskRunner.execute(work)
}
