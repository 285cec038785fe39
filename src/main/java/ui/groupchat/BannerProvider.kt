/*
 * Supplies the banner row of the square list to a multi-type adapter. It inflates the banner
 * layout and binds the entity's banner list to a Banner with a circle indicator, tied to the
 * host's lifecycle. When a banner is tapped, it logs the banner's jump URL and asks the family
 * service to open it as an H5 page.
 */
package ui.groupchat

import android.app.Activity

import androidx.lifecycle.LifecycleOwner

import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.duowan.voice.family.protocol.service.FamilySvcSquare
import com.norvino.voicegroup.R
import com.norvino.voicegroup.api.IFamilyCall
import com.norvino.voicegroup.squaregroup.adapter.BannerAdapter
import com.norvino.voicegroup.squaregroup.bean.SquareListEntity
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

import log.Logger

import service.ServiceLocator

class BannerProvider : BaseItemProvider<SquareListEntity, BaseViewHolder>() {
    // View type of the banner item
    override fun viewType(): Int {
        // Rows whose item type is 1 are routed to this provider.
        return 1
    }

    override fun layout(): Int {
        return R.layout.groupchat_item_banner
    }

    override fun convert(helper: BaseViewHolder, data: SquareListEntity?, position: Int) {
        // A null entity or a null banner list skips binding entirely, leaving the view as it was.
        if (data != null && data.bannerListData != null) {
            // mContext must be a LifecycleOwner here and an Activity on click, or the casts throw
            // ClassCastException.
            helper.getView<Banner<FamilySvcSquare.SquareBanner, BannerAdapter>>(R.id.itemBanner)
                .addBannerLifecycleObserver(mContext as LifecycleOwner)
                .setAdapter(BannerAdapter(data.bannerListData!!))
                .setIndicator(CircleIndicator(mContext))
                .setOnBannerListener { data, position ->
                    (data as FamilySvcSquare.SquareBanner).apply {
                        Logger.info("BannerProvider", "${jumpUrl}")
                        // A null jumpUrl only gets logged, and if no IFamilyCall service is
                        // registered the tap does nothing.
                        if (jumpUrl != null) {
                            ServiceLocator.getService(IFamilyCall::class.java)?.openH5(mContext as Activity, jumpUrl)
                        }
                    }
                }
        }
    }
}
