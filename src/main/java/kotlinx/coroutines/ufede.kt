package kotlinx.coroutines

/** The dispatchers under their shrunk names: ﶻ the main thread, 卵 the IO pool. */
object ufede {
    @JvmStatic
    fun ﶻ(): MainCoroutineDispatcher = Dispatchers.Main

    @JvmStatic
    fun 卵(): CoroutineDispatcher = Dispatchers.IO
}

/** The app-wide scope under its shrunk name. */
@OptIn(DelicateCoroutinesApi::class)
object ufc32 {
    @JvmField
    val ﺻ: CoroutineScope? = GlobalScope
}

/** SupervisorJob under the name the callers use, with its default-argument mask. */
object uffaa_2 {
    @JvmStatic
    fun ﶻ(parent: Job?, mask: Int, marker: Any?): CompletableJob = SupervisorJob(if (mask and 1 != 0) null else parent)
}
