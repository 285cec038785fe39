package com.dorvarex.girgir.revenue.api.gift

import android.app.Activity
import android.content.Context
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.gift.bean.GiftInfo
import consume.ConsumeAndUseResponse

/**
 * 礼物界面服务
 */
interface IGiftUIService {

    /** 初始化 */
    fun init()

    /** 礼物列表中的礼物，未加载时向服务端取 */
    suspend fun findGift(giftId: Int, giftChannelId: Int): GiftInfo?

    /**
     * 送礼：服务端扣钻石并把礼物给 [toUser]；钻石不足时提示去充值，[showGiftPanel] 在充值后重新打开礼物面板
     */
    fun sendGift(activity: Activity, giftChannelId: Int, gift: GiftInfo, toUser: GirgirUser.UserInfo?, count: Int, sid: Long,
                 isCombo: Boolean = false, ext: Map<String, Any>? = null, showGiftPanel: (() -> Unit)? = null,
                 callback: IDataCallback<ConsumeAndUseResponse>? = null)

    /** Plays the [svgaData] animations (gifts, guards) in the view [target] of [context]'s page. */
    fun playSvga(context: Context, svgaData: SVGAData, target: Int)

    /** Which page's animations play, and where they come from. */
    class SVGAData {
        private var from = From.IM

        fun setFrom(from: From) { this.from = from }

        fun getFrom() = from

        enum class From { IM, LIVE, GUARD_WEB }
    }
}
