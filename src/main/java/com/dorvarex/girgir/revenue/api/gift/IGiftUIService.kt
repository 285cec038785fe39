package com.dorvarex.girgir.revenue.api.gift

import android.app.Activity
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

    /** 收到的礼物动画在哪一页播放 */
    class SVGAData {
        enum class From { IM, ROOM }

        var from: From = From.IM
    }

    /** 在这一页的 [nobleGiftView] 里播放收到的礼物动画（[data] 页面）；礼物动画还没有接入，不播 */
    fun android.content.Context.showGiftView(data: SVGAData, nobleGiftView: Int) {}
}
