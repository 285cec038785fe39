// Stand-in for androidx.paging 3 (not served by the reachable Maven registry): a Pager that loads
// its PagingSource page after page and emits the items so far as one PagingData; an invalidated
// source is replaced by a new one from the factory, which loads again.
package androidx.paging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

class PagingConfig(
    val pageSize: Int,
    val prefetchDistance: Int = pageSize,
    val enablePlaceholders: Boolean = true
)

abstract class PagingSource<Key : Any, Value : Any> {
    class LoadParams<Key : Any>(val key: Key?, val loadSize: Int)

    sealed class LoadResult<Key : Any, Value : Any> {
        data class Page<Key : Any, Value : Any>(val data: List<Value>, val prevKey: Key?, val nextKey: Key?) :
            LoadResult<Key, Value>()

        data class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
    }

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>

    private val invalidatedCallbacks = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    var invalid = false
        private set

    fun invalidate() {
        if (invalid) return
        invalid = true
        invalidatedCallbacks.forEach { it() }
    }

    fun registerInvalidatedCallback(onInvalidatedCallback: () -> Unit) {
        invalidatedCallbacks += onInvalidatedCallback
    }
    open fun getRefreshKey(state: PagingState<Key, Value>): Key? = null
}

class PagingState<Key : Any, Value : Any>(val pages: List<PagingSource.LoadResult.Page<Key, Value>>, val config: PagingConfig)

/** The items an adapter shows now. */
class ItemSnapshotList<T>(val items: List<T>) : AbstractList<T>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]
}

/** Loading is done (NotLoading) once a page is shown. */
sealed class LoadState(val endOfPaginationReached: Boolean) {
    class NotLoading(endOfPaginationReached: Boolean) : LoadState(endOfPaginationReached)
    object Loading : LoadState(false)
    class Error(val error: Throwable) : LoadState(false)
}

class CombinedLoadStates(val refresh: LoadState, val prepend: LoadState, val append: LoadState)

class PagingData<T : Any>(val items: List<T>) {
    companion object {
        @JvmStatic
        fun <T : Any> empty(): PagingData<T> = PagingData(emptyList())

        @JvmStatic
        fun <T : Any> from(data: List<T>): PagingData<T> = PagingData(data)
    }
}

/**
 * Filters all items at once, not lazily page by page as in androidx.paging.
 */
fun <T : Any> PagingData<T>.filter(predicate: suspend (T) -> Boolean): PagingData<T> =
    PagingData(items.filter { kotlinx.coroutines.runBlocking { predicate(it) } })

fun <T : Any, R : Any> PagingData<T>.map(transform: suspend (T) -> R): PagingData<R> =
    PagingData(items.map { kotlinx.coroutines.runBlocking { transform(it) } })

class Pager<Key : Any, Value : Any>(
    val config: PagingConfig,
    val initialKey: Key? = null,
    val pagingSourceFactory: () -> PagingSource<Key, Value>
) {
    // Loads all pages at once, pageSize items each, with no prefetch and no larger first load,
    // until nextKey is null or a page is empty. An Error silently ends loading, and a new source
    // starts again at initialKey. androidx.paging loads pages on demand, reports errors as a
    // LoadState and refreshes from getRefreshKey.
    val flow: Flow<PagingData<Value>> = flow {
        do {
            val source = pagingSourceFactory()
            val invalidated = kotlinx.coroutines.CompletableDeferred<Unit>()
            source.registerInvalidatedCallback { invalidated.complete(Unit) }
            if (source.invalid) invalidated.complete(Unit)
            val items = ArrayList<Value>()
            var key = initialKey
            do {
                val page = source.load(PagingSource.LoadParams(key, config.pageSize))
                    as? PagingSource.LoadResult.Page ?: break
                items.addAll(page.data)
                emit(PagingData(items.toList()))
                key = page.nextKey
            } while (key != null && page.data.isNotEmpty())
            invalidated.await()
        } while (true)
    }
}

fun <T : Any> Flow<PagingData<T>>.cachedIn(scope: CoroutineScope): Flow<PagingData<T>> =
    shareIn(scope, SharingStarted.Lazily, 1)
