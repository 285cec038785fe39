// Stand-in for Room's room-paging artifact (it needs androidx.paging, which the reachable Maven
// registry does not serve): the PagingSource that Room's generated DAOs return, paging the DAO's
// query by LIMIT/OFFSET over the Paging stand-in (the key is the offset).
package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

abstract class LimitOffsetPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String
) : PagingSource<Int, Value>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> =
        withContext(db.queryExecutor.asCoroutineDispatcher()) {
            val offset = params.key ?: 0
            val query = RoomSQLiteQuery.acquire(
                "SELECT * FROM ( ${sourceQuery.sql} ) LIMIT ${params.loadSize} OFFSET $offset", sourceQuery.argCount
            )
            query.copyArgumentsFrom(sourceQuery)
            val rows = db.query(query).use { convertRows(it) }
            query.release()
            LoadResult.Page(rows, if (offset == 0) null else maxOf(0, offset - params.loadSize),
                if (rows.size < params.loadSize) null else offset + rows.size)
        }

    override fun getRefreshKey(state: PagingState<Int, Value>): Int? = null

    protected abstract fun convertRows(cursor: Cursor): List<Value>
}
