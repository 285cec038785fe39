package com.dorvarex.girgir.home.page.match

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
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

    private var isLoaded: Boolean = false
    private var isFirstShow: Boolean = false
    override external fun getTags(): String

    override external fun ﴦ()

    external fun 憎(): EmptyListRetryContent

    external fun 寮(): BaseRoomListAdapter

    /**
     * Unsynchronized lazy, so first access must happen on one thread; touch these only from the UI
     * thread.
     */
    val mListAdapter: BaseRoomListAdapter by lazy(LazyThreadSafetyMode.NONE) {
        寮()
    }

    val mViewModel: MatchRoomViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Scoped to this fragment, so the view model survives configuration changes but is not
        // shared with other fragments.
        ViewModelProviders.of(this).get(MatchRoomViewModel::class.java)
    }

    val mEmptyView: EmptyListRetryContent by lazy(LazyThreadSafetyMode.NONE) {
        憎()
    }

    override external fun ﴯ(): Int

    override external fun onTabSelect()

    override external fun onTabDoubleClick()

    external fun `＄`(position: Int)

    /**
     * Refreshes the list when an error is shown, otherwise navigates to the home tab.
     */
    fun onEmptyRetryClick(emptyListContent: EmptyListRetryContent, view: View) {
        // Does nothing if the fragment has no view yet or its view is already destroyed.
        if (emptyListContent.isErrorShown()) {
            this.view?.findViewById<SmartRefreshLayout>(R.id.match_room_refresh_layout)?.autoRefresh()
        } else {
            val service = ServiceLocator.getService(IHomeService::class.java)
            // With no IHomeService registered, the click has no effect.
            if (service != null) {
                val activity = requireActivity()
                service.toMainActivity(activity, tab = FragmentTab.HOME.value)
            }
        }
    }

    companion object

    @MessageBinding
    external fun requestLivePermission(event: BindMobileEventSuc)

    @MessageBinding
    external fun onLoginSuccess(event: LoginSuccessEvent)

    external fun 糧()

    external fun 鬒()

    external fun ﮰ()

    external fun ﰜ()

    external fun ﳰ(position: Int)

    external fun ﶚ()

    override external fun ﺻ(savedInstanceState: Bundle?)

    external fun ﾦ()

    class RoomSpaceDecoration(space: Int, column: Int) : GridItemDecoration(space, column) {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            // NO_POSITION is -1 for views being removed, and data can shrink during layout, so
            // both bounds are checked.
            val position = parent.getChildAdapterPosition(view)
            val list = (parent.adapter as BaseRoomListAdapter).data
            if (position <= -1 || position >= list.size) return

            // Only item type 0 gets horizontal spacing; types 1 and 2 span without it
            when (list[position].itemType) {
                1, 2 -> {
                    outRect.left = 0
                    outRect.right = 0
                }
                0 -> {
                    outRect.left = space
                    // Positions count every row in the list. For type 0, position 3 gets left =
                    // space and right = space, while position 2 gets left = space and right = 0.
                    outRect.right = if (position % 2 == 1) space else 0
                }
                else -> {
                }
            }
        }
    }
}
