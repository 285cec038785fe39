package task

/** Runs work off the main thread, through TaskRunner. */
object TaskScheduler {
    fun launch(work: () -> Unit) = TaskRunner.execute(work)
}
