/*
 * Sends gifts and publishes the gifts to show: a bag gift (count above 0) is spent through
 * useItem, any other gift is bought through consumeAndUse, and a shortage of coins offers a
 * recharge. init must be called to hear server pushes; each props update with a nonzero propId
 * marks the bag changed and loads that prop's detail to show it as a received gift. Sent and
 * received gifts both pass through show, which loads the sender's profile and posts a GiftShown on
 * the main thread, so no gift is shown when that profile is null or fails. Channel gift lists are
 * cached in gifts for findGift.
 */
package com.dorvarex.girgir.revenue.gift

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarDialog
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.protocol.service.ProtocolPbListener
import com.lorranex.turnover.gift.bean.GiftInfo
import consume.ConsumeAndUseResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import service.ServiceLocator
import turnover.yrpc.message.ConsumeAndUseRequest
import turnover.yrpc.message.PropDetailRequest
import turnover.yrpc.message.PropInfo
import turnover.yrpc.message.PropsByAppIdRequest
import turnover.yrpc.message.UseItemRequest
import turnoverproto.CurrencyOrPropsUpdateMessage
import turnoverproto.GiftBagAddMessage
import kotlin.coroutines.resume

/** 礼物：礼物列表、送礼（服务端扣钻石），钻石不足时引导充值 */
class GiftUIService : IGiftUIService {
    /**
     * Channel id to its gift list, written only by a successful loadGifts and never cleared, so a
     * channel keeps the list it first loaded.
     */
    private val gifts = HashMap<Int, List<GiftInfo>>()

    override var isSelectSendAllMic = false
        private set

    /**
     * Set only inside main.post, so observers always get it on the main thread.
     */
    override val giftsShown = MutableLiveData<IGiftUIService.GiftShown>()

    override val bagChanged = MutableLiveData<Int>()

    /**
     * The LiveData value setters must run on the main thread, so every one of them is posted
     * through this handler, whatever thread the callbacks come on.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun init() {
        // With no Turnover.sender at this call no listener is added and no push is heard; a second
        // init call adds a second listener, so each push is handled twice.
        Turnover.sender?.addMessageListener(object : ProtocolPbListener {
            override fun onGiftBagAdd(message: GiftBagAddMessage) {
                main.post { bagChanged.value = message.propId }
            }

            override fun onCurrencyOrPropsUpdate(message: CurrencyOrPropsUpdateMessage) {
                // An update with propId 0 is dropped entirely: no bag change and no gift shown.
                if (message.propId == 0) return
                main.post { bagChanged.value = message.propId }
                // Every prop update that gets this far is shown as a gift from message.fromUid to
                // message.uid.
                received(message)
            }
        })
    }

    /** A gift given to this user: shown once its detail is loaded. */
    private fun received(message: CurrencyOrPropsUpdateMessage) =
        Turnover.service.getPropDetailByAppId(PropDetailRequest().apply { propId = message.propId }, { result ->
            show(message.fromUid, message.uid, result.data.prop.toGift(), message.propCount)
        }, { error, _ -> log.Logger.error("GiftUIService", "gift ${message.propId}: ${error.code} ${error.desc}") }, null)

    /** Shows [fromUid]'s gift to [toUid] with the sender's name and avatar, once they are loaded (the profile read alone). */
    private fun show(fromUid: Long, toUid: Long, gift: GiftInfo, count: Int) =
        UserRepository.getUserInfo2(fromUid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                // A null profile drops the gift without showing it.
                val from = data ?: return
                main.post { giftsShown.value = IGiftUIService.GiftShown(fromUid, from.nickName, from.avatarUrl, toUid, gift, count) }
            }

            // A failed profile load also drops the gift silently.
            override fun onDataNotAvailable(error: Int, msg: String?) = Unit
        }, callbackMode = 2)

    override fun setIsSelectSendAllMic(select: Boolean) {
        isSelectSendAllMic = select
    }

    override fun showGiftDialog(activity: FragmentActivity, toUser: GirgirUser.UserInfo?, giftChannelId: Int, sid: Long, scene: GiftDialogScene,
                                targetTab: GiftDialogTab?, users: List<GirgirUser.UserInfo>?,
                                sendGiftCallback: ((GirgirUser.UserInfo?, GiftInfo, Int, Boolean, Boolean, GiftDialogScene, GiftDialogTab) -> Unit)?) {
        GiftBarDialog().apply {
            // onlyShowToUser holds only for one receiver with no user list; send-all-mic appears
            // only when a user list is given.
            setup(toUser, giftChannelId, sid, users = users, showReceiveUserInfo = toUser != null, onlyShowToUser = toUser != null && users == null,
                showSendAllPackage = true, showSendAllMic = users != null,
                clickSendCallback = sendGiftCallback, scene = scene, targetTab = targetTab,
                clickPackageSendAllCallback = { to, bag, _ -> bag?.forEach { sendGift(activity, giftChannelId, it, to, it.count, sid) } })
        }.show(activity)
    }

    // The animations come with the revenue broadcasts, which are not written yet.
    override fun playSvga(context: Context, svgaData: IGiftUIService.SVGAData, target: Int) =
        log.Logger.info("GiftUIService", "svga ${svgaData.getFrom()} in $target: no animation source yet")

    /**
     * A cache miss loads the channel. For example, with gifts[5] absent, findGift(7, 5) calls
     * loadGifts(5) and returns the gift with propsId 7, or null when it is not there or the load
     * failed.
     */
    override suspend fun findGift(giftId: Int, giftChannelId: Int): GiftInfo? =
        (gifts[giftChannelId] ?: loadGifts(giftChannelId)).firstOrNull { it.propsId == giftId }

    /**
     * A failed load resumes with an empty list that is not cached, so the next findGift asks the
     * server again.
     */
    private suspend fun loadGifts(giftChannelId: Int): List<GiftInfo> = suspendCancellableCoroutine { cont ->
        Turnover.service.getPropsByAppId(PropsByAppIdRequest().apply { channelId = giftChannelId }, { result ->
            cont.resume(result.data.props.map { it.toGift() }.also { gifts[giftChannelId] = it })
        }, { _, _ -> cont.resume(emptyList()) }, null)
    }

    override fun sendGift(activity: Activity, giftChannelId: Int, gift: GiftInfo, toUser: GirgirUser.UserInfo?, count: Int, sid: Long,
                          isCombo: Boolean, ext: Map<String, Any>?, showGiftPanel: (() -> Unit)?, callback: IDataCallback<ConsumeAndUseResponse>?) {
        if (toUser == null) {
            ToastUtil.showToast(R.string.send_gift_no_user)
            return
        }
        // A gift of the bag (it carries the count held) is taken from the bag, not paid in coins.
        if (gift.count > 0) {
            // The request sends the count argument, not the count held; on success the callback
            // gets an empty ConsumeAndUseResponse, since useItem hands back no such response.
            Turnover.service.useItem(UseItemRequest().apply { toUid = toUser.uid; propId = gift.propsId; this.count = count; this.sid = sid },
                { callback?.onDataLoaded(ConsumeAndUseResponse()); show(AccountManager.uid(), toUser.uid, gift, count) }, { error, _ ->
                    refused(error.desc)
                    callback?.onDataNotAvailable(error.code, error.desc)
                }, null)
            // Without this return a bag gift would also be paid for below.
            return
        }
        val request = ConsumeAndUseRequest().apply {
            toUid = toUser.uid; propId = gift.propsId; this.count = count; this.sid = sid
            // ext becomes the JSON, and combo and channelId overwrite keys of the same name. For
            // example, ext {"a":1}, isCombo true and channel 3 give
            // {"a":1,"combo":true,"channelId":3}.
            expand = JSONObject(ext ?: emptyMap<String, Any>()).put("combo", isCombo).put("channelId", giftChannelId).toString()
        }
        // On success the current account is shown as the sender.
        Turnover.service.consumeAndUse(request, { callback?.onDataLoaded(it.data); show(AccountManager.uid(), toUser.uid, gift, count) }, { error, _ ->
            if (error.code == NOT_ENOUGH_MONEY) offerRecharge(activity, showGiftPanel) else refused(error.desc)
            // The caller hears of every failure, after the dialog or toast has been started.
            callback?.onDataNotAvailable(error.code, error.desc)
        }, null)
    }

    /** 送礼被拒：服务端的说明，没有时为「送礼失败」 */
    private fun refused(desc: String) = if (desc.isNotEmpty()) ToastUtil.showToast(desc) else ToastUtil.showToast(R.string.send_gift_failed)

    /** 钻石不足：确认后打开充值面板 */
    private fun offerRecharge(activity: Activity, showGiftPanel: (() -> Unit)?) {
        // A dialog cannot be shown on an activity that is going away, so the offer is skipped
        // then.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.gift_not_enough_money)
            .setPositiveButton(R.string.gift_go_recharge) { _, _ ->
                ServiceLocator.getService(IPayUIService::class.java)?.showRecharge(activity)
                // Runs right after the recharge panel is requested, only when the user confirms.
                showGiftPanel?.invoke()
            }
            .setNegativeButton(R.string.gift_recharge_cancel, null)
            .show()
    }

    companion object {
        /** 营收服务：钻石不足 */
        const val NOT_ENOUGH_MONEY = 1001

        /**
         * desc is parsed as a JSON object only when it is not empty; a non-empty desc that is not
         * a JSON object makes the JSONObject constructor throw.
         */
        fun PropInfo.toGift() = GiftInfo(propId, name, type, price, icon, description,
            desc.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }, count)
    }
}
