package kotlinx.coroutines

/** Dispatchers under the name the callers use: ﶻ() is the main dispatcher. */
object ufede {
    @JvmStatic
    fun ﶻ(): MainCoroutineDispatcher = Dispatchers.Main
}

/** SupervisorJob under the name the callers use, with its default-argument mask. */
object uffaa_2 {
    @JvmStatic
    fun ﶻ(parent: Job?, mask: Int, marker: Any?): CompletableJob = SupervisorJob(if (mask and 1 != 0) null else parent)
}
