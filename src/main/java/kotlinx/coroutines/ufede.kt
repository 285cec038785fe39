package kotlinx.coroutines

/** The dispatchers under their shrunk names: ﶻ the main thread, 卵 the IO pool. */
object ufede {
    @JvmStatic
    fun ﶻ(): CoroutineDispatcher = Dispatchers.Main

    @JvmStatic
    fun 卵(): CoroutineDispatcher = Dispatchers.IO
}

/** The app-wide scope under its shrunk name. */
@OptIn(DelicateCoroutinesApi::class)
object ufc32 {
    @JvmField
    val ﺻ: CoroutineScope? = GlobalScope
}
