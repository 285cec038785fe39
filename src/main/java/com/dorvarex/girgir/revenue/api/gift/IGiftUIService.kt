/*
 * Declares the gift UI service: gift lookup, sending, the gift panel, SVGA playback, and LiveData
 * streams of shown gifts and bag changes. The shorter sendGift overload and sendQuickGift both
 * feed into the full sendGift. RevenueBroadcast builds page widgets from giftsShown alone. One is
 * a stream-light banner that turns repeated gifts from one sender into combos. The other is a
 * combo counter for the current user's own sends. Both are timed by STREAM_DELAY.
 */
package com.dorvarex.girgir.revenue.api.gift

import account.AccountManager
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.revenue.streamlight.bean.GiftBroadcastInfo
import com.dorvarex.girgir.revenue.streamlight.bean.GiftComboInfo
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightCombo
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightEntry
import com.dorvarex.girgir.revenue.streamlight.widget.StreamLightItemView
import com.dorvarex.girgir.revenue.streamlight.widget.WhiteNumPicView
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.gift.bean.GiftInfo
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import consume.ConsumeAndUseResponse
import org.json.JSONObject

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
     * （背包里的礼物，即带持有数的，从背包里送出，不扣钻石）
     */
    fun sendGift(activity: Activity, giftChannelId: Int, gift: GiftInfo, toUser: GirgirUser.UserInfo?, count: Int, sid: Long,
                 isCombo: Boolean = false, ext: Map<String, Any>? = null, showGiftPanel: (() -> Unit)? = null,
                 callback: IDataCallback<ConsumeAndUseResponse>? = null)

    /** 送礼，[extend] 为送礼附加参数（如 playType），送出后 [onSent] */
    fun sendGift(activity: Activity, giftChannelId: Int, gift: GiftInfo, toUser: GirgirUser.UserInfo?, count: Int, sid: Long,
                 extend: Map<String, Long>, onSent: () -> Unit) =
        sendGift(activity, giftChannelId, gift, toUser, count, sid, ext = extend, callback = object : IDataCallback<ConsumeAndUseResponse> {
            // onSent runs whenever data arrives, even a null response.
            override fun onDataLoaded(data: ConsumeAndUseResponse?) = onSent()
            // A failure does nothing, so onSent runs only after a successful send.
            override fun onDataNotAvailable(error: Int, msg: String?) = Unit
        })

    /** 不开面板直接送出 [gift]（通话里的快捷礼物） */
    fun sendQuickGift(activity: Activity, giftChannelId: Int, gift: GiftInfo, toUser: GirgirUser.UserInfo?, count: Int, sid: Long?,
                      ext: Map<String, Any>? = null, callback: IDataCallback<ConsumeAndUseResponse>? = null) =
        sendGift(activity, giftChannelId, gift, toUser, count, sid ?: 0L, ext = ext, callback = callback)

    /** 送出和收到的礼物（自己送出的，和收礼推送里别人送给自己的），在主线程上逐个给出 */
    val giftsShown: LiveData<GiftShown>

    /** 背包的推送（背包新增、道具变化）到达时给出其礼物 id */
    val bagChanged: LiveData<Int>

    /** [nick]（头像 [avatar]）送给 [toUid] 的 [count] 个 [gift] */
    data class GiftShown(val fromUid: Long, val nick: String, val avatar: String, val toUid: Long, val gift: GiftInfo, val count: Int)

    /** 房间或通话 [sid] 的营收广播（礼物动画、流光、连击）在页面上的展示位 */
    fun registerRevenueBroadcast(sid: Long): RevenueBroadcast = RevenueBroadcast(this, sid)

    /** 营收广播的展示位：礼物动画交给 [playSvga]；流光横幅播放页面在前台时送出和收到的礼物（[giftsShown]） */
    class RevenueBroadcast(private val service: IGiftUIService, val sid: Long) {
        /** 在页面的 [viewId] 里放流光横幅：同一人连送同一礼物时连击，[STREAM_DELAY] 内没有下一击就离场 */
        fun installStreamLightView(context: Context, viewId: Int, marginTop: Int) = apply {
            // Needs a FragmentActivity as the LiveData owner; any other context installs nothing.
            val activity = context as? FragmentActivity ?: return@apply
            // The observer closure holds this state for each installed banner: the lazily created
            // view, the last gift of the current streak and its combo count.
            var banner: StreamLightItemView? = null
            var last: GiftShown? = null
            var combo = 0L
            // LiveData replays its current value to a new observer. That value is captured here
            // and skipped by identity, so only gifts arriving after install play.
            val earlier = service.giftsShown.value
            service.giftsShown.observe(activity) { shown ->
                if (shown === earlier) return@observe
                // The banner is created on the first gift and added to viewId at full width and
                // wrapped height, below marginTop. If that container is missing, the gift is
                // dropped and the next gift tries again.
                val view = banner ?: StreamLightItemView(activity).also {
                    activity.findViewById<ViewGroup>(viewId)?.addView(it, ViewGroup.MarginLayoutParams(-1, -2).apply { topMargin = marginTop })
                        ?: return@observe
                    // When the banner starts hiding, the streak ends, so the next gift starts a
                    // fresh entry instead of a combo.
                    it.hideListener = object : StreamLightItemView.OnHideListener {
                        override fun onStreamStartHide() { last = null }
                        override fun onStreamHide() {}
                    }
                    banner = it
                }
                // The same sender and the same propsId as the streak's last gift continue the
                // combo. Three quick sends of one gift by one user show counts 1, then 2, then 3.
                if (last?.let { it.fromUid == shown.fromUid && it.gift.propsId == shown.gift.propsId } == true) {
                    view.playCombo(StreamLightCombo(++combo, STREAM_DELAY, "{}", 1))
                } else {
                    // A different sender or gift resets the count to 1 and replaces the banner's
                    // content with the new gift.
                    combo = 1
                    view.setStreamLightData(StreamLightEntry(shown.nick, shown.avatar, activity.getString(R.string.gift_stream_send, shown.gift.name),
                        shown.gift.staticIcon, shown.count, 1, 1, "{}", STREAM_DELAY,
                        GiftBroadcastInfo(shown.toUid, GiftComboInfo(combo), JSONObject().put("sendGiftType", shown.gift.type).toString())))
                }
                last = shown
            }
        }

        fun installSvgaGiftView(context: Context, svgaData: SVGAData, viewId: Int?, a: Any?, b: Any?, c: Any?) =
            apply { viewId?.let { service.playSvga(context, svgaData, it) } }

        /** 在页面的 [viewId] 里放自己的连击数：连送同一礼物时 xN，[STREAM_DELAY] 内没有下一击就隐藏；点击交给 [onClick] */
        fun installComboView(context: Context, giftChannelId: Int, viewId: Int, sid: Long, onClick: () -> Unit) = apply {
            val activity = context as? FragmentActivity ?: return@apply
            // Starts hidden, with white digits; a tap goes to onClick whatever the combo state.
            val view = WhiteNumPicView(activity, null).apply { setTextColor(Color.WHITE); visibility = View.GONE; setOnClickListener { onClick() } }
            // A missing container installs nothing, so no observer is added.
            activity.findViewById<ViewGroup>(viewId)?.addView(view) ?: return@apply
            var last: GiftShown? = null
            // Hiding also forgets the last gift, so a send after the timeout restarts the count at
            // 1.
            val hide = Runnable { view.visibility = View.GONE; last = null }
            // The same replay guard as the banner: the value present at install time is ignored.
            val earlier = service.giftsShown.value
            service.giftsShown.observe(activity) { shown ->
                if (shown === earlier || shown.fromUid != AccountManager.uid()) return@observe
                // The same propsId as the last visible send adds one to the shown number;
                // otherwise the count restarts at 1. The sent count is not used, so two sends of
                // 10 of one gift show 2.
                view.parseNum(if (last?.gift?.propsId == shown.gift.propsId) view.num + 1 else 1)
                last = shown
                view.visibility = View.VISIBLE
                // Cancelling the pending hide before posting a new one keeps the counter up 3000
                // ms after the latest send, not the first. Sends at 0 s and 2 s hide it at 5 s.
                view.removeCallbacks(hide)
                view.postDelayed(hide, STREAM_DELAY)
            }
        }

        companion object {
            /** 流光横幅等下一击的时间（毫秒） */
            const val STREAM_DELAY = 3000L
        }
    }

    /**
     * 打开礼物面板：送给 [toUser]（或在 [users]，房间的麦上用户里选），点发送时把收礼人、礼物、数量、是否面板礼物、是否送全麦、场景和 tab 交给 [sendGiftCallback]
     */
    fun showGiftDialog(activity: FragmentActivity, toUser: GirgirUser.UserInfo?, giftChannelId: Int, sid: Long,
                       scene: GiftDialogScene = GiftDialogScene.GIFT_DIALOG_SCENE_1V1,
                       targetTab: GiftDialogTab? = GiftDialogTab.GIFT_DIALOG_TAB_NORMAL,
                       users: List<GirgirUser.UserInfo>? = null,
                       sendGiftCallback: ((GirgirUser.UserInfo?, GiftInfo, Int, Boolean, Boolean, GiftDialogScene, GiftDialogTab) -> Unit)? = null)

    /** 礼物面板上次是否选了送全麦 */
    val isSelectSendAllMic: Boolean

    /**
     * Stores the choice that isSelectSendAllMic reads back.
     */
    fun setIsSelectSendAllMic(select: Boolean)

    /** 房间给礼物面板的数据：频道里的用户 */
    interface IRevenueCallback {
        fun observerCacheChannelUsers(owner: LifecycleOwner, observer: (List<Lpfm2ClientCommon.UserInfo>) -> Unit)
    }

    /** Plays the [svgaData] animations (gifts, guards) in the view [target] of [context]'s page. */
    fun playSvga(context: Context, svgaData: SVGAData, target: Int)

    /** Which page's animations play, and where they come from. */
    class SVGAData {
        // JvmName renames the generated accessors to from() and from(value). This leaves getFrom
        // and setFrom free for the explicit methods below, which would otherwise clash with the
        // property's getter and setter on the JVM.
        @get:JvmName("from") @set:JvmName("from")
        var from = From.IM

        fun setFrom(from: From) { this.from = from }

        fun getFrom() = from

        // IM is the default until setFrom is called.
        enum class From { IM, LIVE, GUARD_WEB }

        /** 房间或通话的 sid 与类型 */
        private var sid = 0L
        private var businessType = 0

        fun setSid(sid: Long) { this.sid = sid }

        fun setBusinessType(businessType: Int) { this.businessType = businessType }
    }

    /** 在这一页的 [nobleGiftView] 里播放收到的礼物动画（[data] 页面） */
    fun android.content.Context.showGiftView(data: SVGAData, nobleGiftView: Int) = playSvga(this, data, nobleGiftView)
}
