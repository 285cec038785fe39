package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay

class BannerItem(banners: List<GirgirLiveplay.Banner>?) : MultiItemEntity {
    override external fun getItemType(): Int

    /**
     * May be null or empty, and callers must handle both.
     */
    private var banners: List<GirgirLiveplay.Banner>? = banners

    external fun 滑(): List<GirgirLiveplay.Banner>?
}
