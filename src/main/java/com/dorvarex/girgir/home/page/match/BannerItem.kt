/*
 * Wraps a possibly null banner list as a list row of item type 1, which the adapter draws as a
 * strip of banner images.
 */
package com.dorvarex.girgir.home.page.match

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.GirgirLiveplay

class BannerItem(banners: List<GirgirLiveplay.Banner>?) : MultiItemEntity {
    override fun getItemType(): Int = 1

    private var banners: List<GirgirLiveplay.Banner>? = banners

    fun 滑(): List<GirgirLiveplay.Banner>? = banners
}
