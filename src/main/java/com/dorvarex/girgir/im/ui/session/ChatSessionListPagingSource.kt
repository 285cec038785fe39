package com.dorvarex.girgir.im.ui.session

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.profile.api.IUserService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The sessions page by page (offset keys), newest first, or unread only / by intimacy as the view
 * model asks. A user not known yet is fetched; any change of the sessions or users makes the
 * pager load again.
 */
class ChatSessionListPagingSource(private val viewModel: ChatSessionListViewModel) : PagingSource<Int, SessionWithUsers>() {
    init {
        CoroutineScope(Dispatchers.Unconfined).launch {
            IMDataRepository.sessionChanges.drop(1).first()
            invalidate()
        }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SessionWithUsers> {
        val offset = params.key ?: 0
        val page = IMDataRepository.getSessionList(viewModel.unreadOnlyLiveData.value == true, viewModel.orderByIntimate, offset, params.loadSize)
        page.filter { it.user == null }.forEach { IMDataRepository.updateUser(it.session.sessionUid, IUserService.DataType.BASE_VIP_INFO, null) }
        return LoadResult.Page(page, null, if (page.size < params.loadSize) null else offset + page.size)
    }

    override fun getRefreshKey(state: PagingState<Int, SessionWithUsers>): Int? = null
}
