/*
 * Binds item type 4 rows by passing the user info from a RecommendAlbumUserEntity to the shared
 * bindUserInfo, with the album flag set to true.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import recommend.RecommendAlbumUserEntity
import recommend.RecommendItemData

class RecommendAlbumUserBaseViewHolder : RecommendUserBaseViewHolder() {

    override fun getItemType() = 4

    override fun onBind(helper: ItemHelper, item: RecommendItemData, payloads: List<Any>?) {
        val info = (item as? RecommendAlbumUserEntity)?.recommendUserInfo?.userInfo
        bindUserInfo(helper, info, true)
    }
}
