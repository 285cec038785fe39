/*
 * Binds item type 3 rows through RecommendAlbumUserItemBase, passing the user info from a
 * RecommendAlbumUserEntity and true to bindUserInfo.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import recommend.RecommendAlbumUserEntity
import recommend.RecommendItemData

class RecommendAlbumUserViewHolder : RecommendAlbumUserItemBase() {

    override fun getItemType() = 3

    override fun onBind(helper: ItemHelper, item: RecommendItemData, payloads: List<Any>?) {
        // For any item that is not a RecommendAlbumUserEntity, this cast yields null.
        val info = (item as? RecommendAlbumUserEntity)?.recommendUserInfo?.userInfo
        bindUserInfo(helper, info, true)
    }
}
