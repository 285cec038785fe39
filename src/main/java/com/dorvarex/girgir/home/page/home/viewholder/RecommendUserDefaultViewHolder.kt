/*
 * Binds item type 10 rows through RecommendUserItemBase, giving bindUserInfo the user info from a
 * RecommendUserEntity with the album flag set to false. Other items cast to null.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import recommend.RecommendItemData
import recommend.RecommendUserEntity

class RecommendUserDefaultViewHolder : RecommendUserItemBase() {

    override fun getItemType() = 10

    override fun onBind(helper: ItemHelper, item: RecommendItemData, payloads: List<Any>?) {
        val info = (item as? RecommendUserEntity)?.recommendUserInfo?.userInfo
        bindUserInfo(helper, info, false)
    }
}
