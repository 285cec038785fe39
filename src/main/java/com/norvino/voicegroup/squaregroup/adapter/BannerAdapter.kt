/*
 * Feeds the banner carousel one page per SquareBanner. Each page is a single ImageView that is
 * built in onCreateHolder and filled in onBindView by loading the banner's imageUrl through the
 * app's Glide helper.
 */
package com.norvino.voicegroup.squaregroup.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.duowan.voice.family.protocol.service.FamilySvcSquare
import com.youth.banner.adapter.BannerAdapter as YouthBannerAdapter

/** The group square's banner pages: each banner's picture. */
class BannerAdapter(banners: List<FamilySvcSquare.SquareBanner>) :
    YouthBannerAdapter<FamilySvcSquare.SquareBanner, BannerAdapter.ImageHolder>(banners) {
    class ImageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    /**
     * The page fills its parent, and CENTER_CROP scales the picture to cover it, cutting off what
     * overflows.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int) = ImageHolder(ImageView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
    })

    override fun onBindView(holder: ImageHolder, data: FamilySvcSquare.SquareBanner, position: Int, size: Int) =
        GlideUtilsKt.loadImage(holder.imageView, data.imageUrl)
}
