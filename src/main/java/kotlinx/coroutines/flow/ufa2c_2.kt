package kotlinx.coroutines.flow

/** Flow operators under their shrunk names: 勺 distinctUntilChanged, ￗ filter, ﵔ collect. */
object ufa2c_2 {
    @JvmStatic
    fun <T> 勺(flow: Flow<T>): Flow<T> = flow.distinctUntilChanged()
}

fun <T> Flow<T>.勺(): Flow<T> = distinctUntilChanged()

fun <T> Flow<T>.ￗ(predicate: suspend (T) -> Boolean): Flow<T> = filter(predicate)

suspend fun <T> Flow<T>.ﵔ(action: suspend (T) -> Unit) = collect(action)
