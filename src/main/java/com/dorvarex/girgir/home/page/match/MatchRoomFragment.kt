/*
 * Shows match rooms as a two-column grid inside a refresh layout, with an error view, a search
 * button and a live button. Pull gestures go through MatchRoomFragmentRefreshListener to
 * MatchRoomViewModel. Results come back through two LiveData observers: a full list replaces the
 * adapter data, and a page list is appended to it. The list first loads when the tab is selected,
 * and loads again on double tap, retry or login. Event-bus subscription starts in ﴦ and ends when
 * the view lifecycle reaches ON_DESTROY.
 */
package com.dorvarex.girgir.home.page.match

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.duowan.voice.videochat.api.IMediaCenter
import log.Logger
import tv.athena.core.sly.Sly
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.widget.EmptyListRetryContent
import com.dorvarex.girgir.framework.widget.GridItemDecoration
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.home.page.match.bean.BindMobileEventSuc
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlin.LazyThreadSafetyMode
import login.LoginSuccessEvent
import service.ServiceLocator
import tv.athena.annotation.MessageBinding

class MatchRoomFragment : AbsBaseFragment() {

    /**
     * Set on the first tab selection and never cleared, so it also gates the reload on login.
     */
    private var isLoaded: Boolean = false
    private var isFirstShow: Boolean = false
    override fun getTags(): String = "MatchRoomFragment"

    /**
     * Observers are bound to viewLifecycleOwner, so they stop with the view; the ON_DESTROY hook
     * pairs the Sly subscribe here with its unsubscribe.
     */
    override fun ﴦ() {
        Sly.subscribe(this)
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) ﾦ() })
        mViewModel.itemsLiveData.observe(viewLifecycleOwner) { list ->
            ﶚ()
            // A null list is handled as a failed load that clears rows and shows the error; any
            // non-null list, even an empty one, hides the error view.
            if (list == null) ﮰ() else {
                ﰜ()
                mListAdapter.setNewData(list)
            }
        }
        mViewModel.roomListLiveData.observe(viewLifecycleOwner) { list ->
            ﶚ()
            // A page is appended, not swapped in; an empty page adds nothing, but the spinner was
            // still stopped above.
            MatchRoomFragmentAddAction(this, list).invoke()
        }
    }

    /**
     * Starts hidden and only becomes visible through showError in ﮰ.
     */
    fun 憎(): EmptyListRetryContent = EmptyListRetryContent(requireContext()).apply {
        setOnRetryListener(MatchRoomFragmentRetryAction(this@MatchRoomFragment))
        visibility = View.GONE
    }

    fun 寮(): BaseRoomListAdapter = MatchRoomListAdapter(null)

    /**
     * LazyThreadSafetyMode.NONE uses no locking, so the first access to these lazies must not race
     * across threads.
     */
    val mListAdapter: BaseRoomListAdapter by lazy(LazyThreadSafetyMode.NONE) {
        寮()
    }

    val mViewModel: MatchRoomViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Scoped to the fragment rather than the view, so the view model and its rows outlive a
        // view recreation.
        ViewModelProviders.of(this).get(MatchRoomViewModel::class.java)
    }

    val mEmptyView: EmptyListRetryContent by lazy(LazyThreadSafetyMode.NONE) {
        憎()
    }

    override fun ﴯ(): Int = R.layout.home_fragment_match_room

    override fun onTabSelect() {
        // The list loads the first time its tab shows.
        if (!isLoaded) {
            isLoaded = true
            糧()
        }
    }

    override fun onTabDoubleClick() {
        // Scrolls to the top first, so the reloaded first page is what the user sees.
        ﳰ(0)
        糧()
    }

    fun `＄`(position: Int) {
        // Banner and section rows are not RoomItem, and a RoomItem may hold no room; taps on these
        // return silently.
        val room = (mListAdapter.getItem(position) as? RoomItem)?.滑() ?: return
        // With no IMediaCenter registered, the tap does nothing.
        ServiceLocator.getService(IMediaCenter::class.java)?.enterRoom(requireContext(), "2", room.sid)
    }

    /**
     * Refreshes the list when an error is shown, otherwise navigates to the home tab.
     */
    fun onEmptyRetryClick(emptyListContent: EmptyListRetryContent, view: View) {
        if (emptyListContent.isErrorShown()) {
            // Goes through the refresh layout, so the reload runs via the refresh listener's
            // onRefresh with the spinner shown.
            this.view?.findViewById<SmartRefreshLayout>(R.id.match_room_refresh_layout)?.autoRefresh()
        } else {
            val service = ServiceLocator.getService(IHomeService::class.java)
            if (service != null) {
                val activity = requireActivity()
                service.toMainActivity(activity, tab = FragmentTab.HOME.value)
            }
        }
    }

    companion object

    @MessageBinding
    fun requestLivePermission(event: BindMobileEventSuc) = Logger.info(getTags(), "requestLivePermission $event")

    @MessageBinding
    fun onLoginSuccess(event: LoginSuccessEvent) {
        // Only reloads once the tab has loaded, so a never-shown tab does not fetch early.
        if (isLoaded) 糧()
    }

    /**
     * Starts a refresh through the layout rather than the view model directly; it is a no-op once
     * the view is gone.
     */
    fun 糧() = refreshLayout()?.autoRefresh()

    /**
     * The empty view serves as both the content to inspect and the clicked view.
     */
    fun 鬒() = onEmptyRetryClick(mEmptyView, mEmptyView)

    fun ﮰ() {
        // Rows are cleared first so stale rooms do not stay under the error view.
        mListAdapter.setNewData(null)
        mEmptyView.showError()
    }

    fun ﰜ() {
        mEmptyView.visibility = View.GONE
    }

    fun ﳰ(position: Int) = view?.findViewById<RecyclerView>(R.id.match_room_list)?.scrollToPosition(position)

    fun ﶚ() = refreshLayout()?.finishRefresh()?.finishLoadMore()

    /**
     * mEmptyView is a lazy that outlives the view, so it is removed from its old parent before
     * being added to the new root; addView would throw for a child that already has a parent.
     */
    override fun ﺻ(savedInstanceState: Bundle?) {
        val list = requireView().findViewById<RecyclerView>(R.id.match_room_list)
        // The span lookup gives room rows one of the 2 columns and every other row the full width.
        list.layoutManager = GridLayoutManager(context, 2).also { it.spanSizeLookup = MatchRoomFragmentSpanSizeLookup(this, it) }
        list.addItemDecoration(RoomSpaceDecoration(BooleanUtil.dp(6), 2))
        list.adapter = mListAdapter
        MatchRoomFragmentItemClickListener(this).attach(list)
        // One listener handles both pull-to-refresh and load-more.
        refreshLayout()?.setOnRefreshLoadMoreListener(MatchRoomFragmentRefreshListener(this))
        requireView().findViewById<View>(R.id.match_room_search).setOnClickListener { MatchRoomFragmentSearchAction(this).invoke() }
        requireView().findViewById<View>(R.id.match_room_live).setOnClickListener { ServiceLocator.getService(IMediaCenter::class.java)?.enterRoom(requireContext(), "1", 0) }
        (mEmptyView.parent as? ViewGroup)?.removeView(mEmptyView)
        (requireView() as ViewGroup).addView(mEmptyView)
    }

    /**
     * Looked up from the current view on each call, so it returns null after the view is
     * destroyed.
     */
    private fun refreshLayout() = view?.findViewById<SmartRefreshLayout>(R.id.match_room_refresh_layout)

    /**
     * Called from the ON_DESTROY observer registered in ﴦ.
     */
    fun ﾦ() = Sly.unsubscribe(this)

    class RoomSpaceDecoration(space: Int, column: Int) : GridItemDecoration(space, column) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val position = parent.getChildAdapterPosition(view)
            // The cast requires the list's adapter to be a BaseRoomListAdapter.
            val list = (parent.adapter as BaseRoomListAdapter).data
            // NO_POSITION (-1) and positions past the data keep only the base offsets.
            if (position <= -1 || position >= list.size) return

            // Only item type 0 gets horizontal spacing; types 1 and 2 span without it
            when (list[position].itemType) {
                // Full-width banner and section rows get no horizontal inset.
                1, 2 -> {
                    outRect.left = 0
                    outRect.right = 0
                }
                0 -> {
                    outRect.left = space
                    // With space s, a room at position 3 gets s on both sides, and one at position
                    // 4 gets s on the left only.
                    outRect.right = if (position % 2 == 1) space else 0
                }
                else -> {
                }
            }
        }
    }
}
