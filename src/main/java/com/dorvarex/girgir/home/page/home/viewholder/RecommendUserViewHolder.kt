/*
 * Binds item type 9 rows by passing the user info from a RecommendUserEntity, or null for any
 * other item, to the shared bindUserInfo with the album flag set to false.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import recommend.RecommendItemData
import recommend.RecommendUserEntity

class RecommendUserViewHolder : RecommendUserBaseViewHolder() {

    override fun getItemType() = 9

    override fun onBind(helper: ItemHelper, item: RecommendItemData, payloads: List<Any>?) {
        val info = (item as? RecommendUserEntity)?.recommendUserInfo?.userInfo
        bindUserInfo(helper, info, false)
    }
}
