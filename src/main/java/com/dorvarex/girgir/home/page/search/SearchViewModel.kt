/*
 * Drives the search page: user search with paging, recommended rooms and keyword history, each
 * published through a SafeLiveData. A new keyword resets page to zero, bumps searchGen and starts
 * both the room and user loads. User replies become SearchResult values whose reset or append flag
 * tells the list what to do. loadMore continues from page, and its replies are dropped once a
 * newer search has bumped searchGen. History goes through SearchHistoryStore and is republished
 * after each change.
 */
package com.dorvarex.girgir.home.page.search

import androidx.lifecycle.ViewModel
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirSearch
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.profile.api.IFollowService
import service.ServiceLocator

class SearchViewModel : ViewModel() {

    init {
        // Builds the store, loading saved history, before searchHistory below reads it.
        SearchHistoryStore.getInstance()
    }

    val resultLiveData = SafeLiveData<SearchResult>()

    val roomLiveData = SafeLiveData<List<GirgirLiveplay.RecommendRoomInfoForSearch>>()

    val historyLiveData = SafeLiveData<List<SearchKeyword>>()

    /**
     * Current search text; it stays null until a search runs, and while null, refresh and loadMore
     * do nothing.
     */
    private var keyword: String? = null
    private var page = 0
    private var searchGen = 0

    fun refresh() {
        keyword?.apply {
            loadRooms()
            loadUsers()
        }
    }

    fun searchByKeyword(keyword: String) {
        // A blank or unchanged keyword starts no request.
        if (keyword.isNullOrBlank() || keyword == this.keyword)
            return
        this.keyword = keyword
        loadRooms()
        loadUsers()
    }

    private fun loadRooms() {
        // The room request is sent without the keyword.
        ApiService.instance.searchRecomendRoom().observe({ it }, object :
            IDataCallback<List<GirgirLiveplay.RecommendRoomInfoForSearch>?> {
            override fun onDataNotAvailable(code: Int, message: String) {
                roomLiveData.targetData = listOf()
            }

            override fun onDataLoaded(rooms: List<GirgirLiveplay.RecommendRoomInfoForSearch>?) {
                roomLiveData.targetData = rooms
            }
        })
    }

    private fun loadUsers() {
        checkNotNull(keyword)
        page = 0
        // Bumping the generation makes any load-more still in flight discard its reply.
        searchGen += 1

        ApiService.instance.searchUser(keyword!!, page)
            .observe({ it }, object : IDataCallback<GirgirSearch.SearchUsersResp> {
                override fun onDataNotAvailable(code: Int, message: String) {
                    onUsersResp(false, null)
                }

                override fun onDataLoaded(data: GirgirSearch.SearchUsersResp) {
                    onUsersResp(false, data)
                }
            })
    }

    fun loadMoreUsers() {
        // Captured so that replies arriving after a newer search are ignored.
        val requestGen = searchGen
        ApiService.instance.searchUser(keyword!!, page).observe({ it }, object :
            IDataCallback<GirgirSearch.SearchUsersResp> {
            override fun onDataNotAvailable(code: Int, message: String) {
                if (requestGen != searchGen) return
                onMoreUsersResp(false, null)
            }

            override fun onDataLoaded(data: GirgirSearch.SearchUsersResp) {
                if (requestGen != searchGen) return
                onMoreUsersResp(true, data)
            }
        })
    }

    private fun onKeywordChanged(keyword: String?) {
        // Only a blank keyword emits a result: an empty, successful, non-append one.
        if (keyword.isNullOrBlank())
            resultLiveData.targetData = SearchResult(
                true,
                false,
                false,
                ArrayList()
            )
    }

    private fun onUsersResp(isAppend: Boolean, resp: GirgirSearch.SearchUsersResp?) {
        if (resp != null) {
            // page counts the pages loaded; after page 0 succeeds it is 1, the page loadMore asks
            // for next.
            page += 1
            val list = ArrayList<MultiItemEntity>()
            list.addAll(resp.users.map { SearchUserItem(it) })
            // Fewer than 20 users marks the end: 20 users leaves isNoMore false, while 12 sets it
            // true.
            resultLiveData.targetData =
                SearchResult(true, isAppend, resp.users.size < 20, list)
        } else {
            resultLiveData.targetData =
                SearchResult(false, isAppend, false, ArrayList())
        }
    }

    private fun onMoreUsersResp(isSuccess: Boolean, resp: GirgirSearch.SearchUsersResp?) {
        if (isSuccess && resp != null) {
            page += 1
            val list = ArrayList<MultiItemEntity>()
            list.addAll(resp.users.map { SearchUserItem(it) })
            resultLiveData.targetData =
                SearchResult(true, true, resp.users.size < 20, list)
        } else {
            resultLiveData.targetData =
                SearchResult(false, true, false, ArrayList())
        }
    }

    data class SearchResult(
        var isSuccess: Boolean,
        var isLoadMore: Boolean,
        var isNoMore: Boolean,
        val data: ArrayList<MultiItemEntity>
    ) {
        /**
         * True for a fresh result that replaces the list rather than appending to it.
         */
        val reset get() = !isLoadMore
    }

    val searchResult get() = resultLiveData
    val searchRecommendRooms get() = roomLiveData
    /**
     * Filled when the view model is built; historyLiveData must be declared above for this
     * initializer to see it.
     */
    val searchHistory = historyLiveData.apply { targetData = SearchHistoryStore.getInstance().getHistoryItems() }

    /** Searches [keyword] again even when it is the current one, and records it in the history. */
    fun search(keyword: String) {
        SearchHistoryStore.getInstance().addHistory(SearchKeyword(keyword))
        historyLiveData.targetData = SearchHistoryStore.getInstance().getHistoryItems()
        // Clearing keyword defeats the unchanged-keyword check in searchByKeyword; a blank keyword
        // still returns there, leaving keyword null.
        this.keyword = null
        searchByKeyword(keyword)
    }

    fun loadMore() = keyword?.let { loadMoreUsers() }

    /**
     * Emits the empty result without clearing keyword.
     */
    fun resetInput() = onKeywordChanged(null)

    fun clearHistory() {
        SearchHistoryStore.getInstance().clearHistory()
        historyLiveData.targetData = SearchHistoryStore.getInstance().getHistoryItems()
    }

    /**
     * Returns null, and never calls callback, when no follow service is registered.
     */
    fun addRelation(uid: Long, callback: IDataCallback<Boolean>) =
        ServiceLocator.getService(IFollowService::class.java)?.follow(true, uid, callback)

    companion object
}
