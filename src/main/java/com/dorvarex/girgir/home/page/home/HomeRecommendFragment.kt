/*
 * Shows the home feed. initViews wires a BinderAdapter whose row type comes from each item, plus
 * the entry buttons and the pull-to-refresh, then loads once. refresh always asks for page 1 with
 * the current RecommendFilterManage filter. It turns each user into a plain or an album row and
 * replaces the whole list. Both row clicks resolve the tapped item to its user through userOf.
 */
package com.dorvarex.girgir.home.page.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.widget.paging.adapter.BinderAdapter
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.data.source.HomeRepository
import com.dorvarex.girgir.home.page.home.dialog.RecommendFilterDialog
import com.dorvarex.girgir.home.page.home.viewholder.RecommendAlbumUserBaseViewHolder
import com.dorvarex.girgir.home.page.home.viewholder.RecommendAlbumUserViewHolder
import com.dorvarex.girgir.home.page.home.viewholder.RecommendFilterEmptyViewHolder
import com.dorvarex.girgir.home.page.home.viewholder.RecommendUserDefaultViewHolder
import com.dorvarex.girgir.home.page.home.viewholder.RecommendUserViewHolder
import com.dorvarex.girgir.home.videomatch.VideoMatchActivity
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.profile.api.IUserService
import com.duowan.voice.shortvideo.play.ShortVideoActivity
import com.girgir.proto.nano.GirgirUser
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import recommend.RecommendAlbumUserEntity
import recommend.RecommendFilterEmptyData
import recommend.RecommendItemData
import recommend.RecommendUserEntity
import service.ServiceLocator

/** The home tab: the entries to quick video match and short videos, the filter, and the recommended users, reloaded on a pull, a double tap and after a pause. */
class HomeRecommendFragment : HomeBaseSubFragment() {
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var adapter: BinderAdapter<RecommendItemData>

    override fun getLayoutId() = R.layout.home_fragment_recommend

    override fun initViews(savedInstanceState: Bundle?) {
        // BinderAdapter picks a holder for each item by its itemType.
        adapter = BinderAdapter(childFragmentManager, { it.itemType }, listOf(RecommendUserViewHolder(),
            RecommendUserDefaultViewHolder(), RecommendAlbumUserViewHolder(), RecommendAlbumUserBaseViewHolder(),
            RecommendFilterEmptyViewHolder()))
        requireView().findViewById<RecyclerView>(R.id.home_recommend_list).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // The profile gets the uids of every row below the tapped one, so it can step on through
        // them. With five user rows, tapping the second passes the uids of rows three to five.
        // Rows without a user are left out.
        adapter.onItemClick = { item ->
            val next = adapter.items.drop(adapter.items.indexOf(item) + 1).mapNotNull { userOf(it)?.uid }
            userOf(item)?.let { ServiceLocator.find(IUserService::class.java)?.openProfileActivity(it.uid, "home", recommendUidList = next, isFromHome = true) }
        }
        // Only the chat button of a row with a user opens a chat, marked as coming from home.
        adapter.onChildClick = { view, item ->
            val user = userOf(item as RecommendItemData)
            if (view.id == R.id.tv_chat && user != null) {
                ServiceLocator.find(IIMChatService::class.java)?.toChat(requireContext(), user.uid, ChatFrom.HOME)
            }
        }
        requireView().findViewById<View>(R.id.home_entry_video_match).setOnClickListener { VideoMatchActivity.start(requireContext()) }
        requireView().findViewById<View>(R.id.home_entry_short_video).setOnClickListener {
            startActivity(Intent(requireContext(), ShortVideoActivity::class.java))
        }
        requireView().findViewById<View>(R.id.home_entry_filter).setOnClickListener { RecommendFilterDialog().show(childFragmentManager) }
        refreshLayout = requireView().findViewById(R.id.home_recommend_refresh)
        refreshLayout.setOnRefreshListener { refresh() }
        // The first load starts as soon as the views are wired, before any pull.
        refresh()
    }

    /**
     * Only the plain and album user entities carry a user; any other item, such as the
     * empty-filter placeholder, gives null.
     */
    private fun userOf(item: RecommendItemData) = ((item as? RecommendUserEntity)?.recommendUserInfo
        ?: (item as? RecommendAlbumUserEntity)?.recommendUserInfo)?.userInfo

    override fun refresh() {
        // gender is always sent as "0". filterType is read fresh on each load, so a choice made in
        // the filter dialog applies to the next refresh.
        val params = mapOf("gender" to "0", "filterType" to "${RecommendFilterManage.getFilterType()}")
        HomeRepository.instance.getRecommendUsers(1, params, object : IDataCallback<List<GirgirUser.RecommendUserInfo>> {
            override fun onDataLoaded(data: List<GirgirUser.RecommendUserInfo>) {
                // The refresh spinner is stopped on both paths, so a failed load does not leave it
                // spinning.
                refreshLayout.finishRefresh()
                // A user whose photo wall is null or empty gets a plain row; any other user gets
                // an album row. An empty result shows the placeholder only when a filter is on.
                // For example, filter 1 with no users gives one RecommendFilterEmptyData, while
                // filter 0 gives an empty list.
                adapter.items = data.map {
                    if (it.userInfo?.photoWall.isNullOrEmpty()) RecommendUserEntity(it) else RecommendAlbumUserEntity(it)
                }.ifEmpty { if (RecommendFilterManage.getFilterType() != 0) listOf(RecommendFilterEmptyData()) else emptyList() }
            }

            // On failure the list keeps its previous items.
            override fun onDataNotAvailable(code: Int, desc: String) {
                refreshLayout.finishRefresh()
            }
        }, true)
    }
}
