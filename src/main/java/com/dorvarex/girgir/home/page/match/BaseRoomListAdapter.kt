/*
 * Multi-type room list adapter. Construction registers the banner layout (type 1), the empty view
 * (type 2) and the room layout (type 0). Subclasses supply the room layout through 器 or by
 * overriding getRoomLayoutRes.
 */
package com.dorvarex.girgir.home.page.match

import android.view.View
import androidx.annotation.CallSuper
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.home.R
import kotlin.LazyThreadSafetyMode

/**
 * 房间列表 Adapter
 */
abstract class BaseRoomListAdapter(data: List<MultiItemEntity>?) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    /**
     * This is computed on first access only. LazyThreadSafetyMode.NONE means no locking, so it
     * must be read from a single thread.
     */
    private val roomCoverWidth by lazy(LazyThreadSafetyMode.NONE) { calcRoomCoverWidth() }

    /**
     * This runs during construction, so getRoomLayoutRes and 器 are called before any subclass
     * property is initialized and must not read subclass state.
     */
    init {
        addItemType(1, R.layout.home_fragment_match_room_banner_item)
        addItemType(2, R.layout.home_list_empty_view)
        addItemType(0, getRoomLayoutRes())
    }


    open fun getRoomLayoutRes():Int = 器()
    abstract fun 器(): Int

    private fun calcRoomCoverWidth(): Int {

        return 0
    }

    protected fun convertRoom(helper: BaseViewHolder) {

    }

    private fun bindBanners(helper: BaseViewHolder, banners: List<GirgirLiveplay.Banner>) {

    }

    @CallSuper
    override fun convert(helper: BaseViewHolder, item: MultiItemEntity?) {

    }

    protected fun getRoomCount(): Int {

        return 0
    }

    companion object {
        /**
         * Turns a tap into a click on the whole row's itemView.
         */
        private fun performItemClick(helper: BaseViewHolder, view: View) {
            performClick(helper, view)
        }

        private fun performClick(helper: BaseViewHolder, view: View) {
            helper.itemView.performClick()
        }
    }

}
