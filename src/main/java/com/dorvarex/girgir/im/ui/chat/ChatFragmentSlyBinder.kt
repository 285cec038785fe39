package com.dorvarex.girgir.im.ui.chat

import android.os.Message

import com.dorvarex.girgir.im.data.event.ChatCardEmptyEvent
import com.dorvarex.girgir.im.data.event.HideKeyBoardEvent
import com.dorvarex.girgir.im.data.event.IMQueryFreeMsgNumEvent
import com.dorvarex.girgir.im.data.event.IncomeTipsClickEvent
import com.dorvarex.girgir.im.data.event.ShowWebViewDialogEvent
import com.dorvarex.girgir.im.data.event.VoucherExchangeClickEvent
import com.dorvarex.girgir.im.data.event.WithdrawMsgClickEvent
import com.dorvarex.girgir.im.event.FlippedChatEvent
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.event.IMSendUserCallbackMsgEvent
import com.dorvarex.girgir.im.event.MissYouClickEvent
import com.dorvarex.girgir.im.event.ShowGiftBarEvent
import com.dorvarex.girgir.im.event.SpanVideoChatEvent
import com.dorvarex.girgir.im.event.SweetKissMsgClickEvent

import java.lang.ref.WeakReference

import tv.athena.core.sly.SlyBridge

import guard.GuardGiftEvent
import events.InviteGuardEvent
import events.OpenCardEvent
import events.IntimacyDialogEvent
import events.IntimacyLevelEvent

import event.GuardGiftDescEvent

/**
 * Routes bus messages to a ChatFragment. Each class listed in messages() needs a matching branch
 * in handlerMessage, or its events arrive and do nothing.
 */
class `ChatFragment$$SlyBinder`(
    fragment: ChatFragment,
    private val messageDispatcher: SlyBridge,
) : SlyBridge.IMessageHandler {

    /**
     * Held weakly so the binder does not keep a destroyed fragment alive.
     */
    private val target: WeakReference<ChatFragment> = WeakReference(fragment)

    override fun handlerMessage(message: Message) {
        // Once the fragment has been collected, messages are dropped without any handler running.
        val activity = target.get() ?: return
        val event = message.obj

        // The checks are separate ifs, not else-if, so an object that matches several types
        // reaches every matching handler, in this order.
        if(event is OpenCardEvent) {
            activity.openCard(event)
        }

        if(event is InviteGuardEvent) {
            activity.clickInviteGuardEvent(event)
        }

        if(event is SweetKissMsgClickEvent) {
            activity.onSweetKissMsgClickEvent(event)
        }

        if(event is IMOpenStatusEvent) {
            activity.onIMOpenEvent(event)
        }

        if(event is WithdrawMsgClickEvent) {
            activity.onWithdrawMsgClickEvent(event)
        }

        if(event is IncomeTipsClickEvent) {
            activity.onIncomeTipsMsgClickEvent(event)
        }

        if(event is GuardGiftDescEvent) {
            activity.clickGuardGiftDescEvent(event)
        }

        if(event is MissYouClickEvent) {
            activity.onMissYouMsgClickEvent(event)
        }

        if(event is SpanVideoChatEvent) {
            activity.spanVideoChatEvent(event)
        }

        if(event is GuardGiftEvent) {
            activity.sendGuardGift(event)
        }

        if(event is FlippedChatEvent) {
            activity.openFlippedChatEvent(event)
        }

        if(event is ShowWebViewDialogEvent) {
            activity.showGiftBarByMessage(event)
        }

        if(event is IntimacyDialogEvent) {
            activity.intimacyDialogEvent(event)
        }

        if(event is IMQueryFreeMsgNumEvent) {
            activity.onIMQueryFreeMsgNumEvent(event)
        }

        if(event is VoucherExchangeClickEvent) {
            activity.onVoucherExchangeEvent(event)
        }

        if(event is IntimacyLevelEvent) {
            activity.openIntimacyLevelDialog(event)
        }

        if(event is HideKeyBoardEvent) {
            activity.hideKeyBoardEvent(event)
        }

        if(event is ChatCardEmptyEvent) {
            activity.chatCardEmptyEvent(event)
        }

        if(event is IMSendUserCallbackMsgEvent) {
            activity.onIMSendUserCallbackMsgEvent(event)
        }

        if(event is ShowGiftBarEvent) {
            activity.showGiftBarByMessage(event)
        }
    }

    /**
     * The classes delivered to handlerMessage. Add or remove an entry together with its branch
     * above.
     */
    override fun messages(): ArrayList<SlyBridge.uf97a_2> {
        return arrayListOf(
            SlyBridge.uf97a_2(OpenCardEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(InviteGuardEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(SweetKissMsgClickEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IMOpenStatusEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(WithdrawMsgClickEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IncomeTipsClickEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(GuardGiftDescEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(MissYouClickEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(SpanVideoChatEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(GuardGiftEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(FlippedChatEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(ShowWebViewDialogEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IntimacyDialogEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IMQueryFreeMsgNumEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(VoucherExchangeClickEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IntimacyLevelEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(HideKeyBoardEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(ChatCardEmptyEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(IMSendUserCallbackMsgEvent::class.java, true, false, 0L),
            SlyBridge.uf97a_2(ShowGiftBarEvent::class.java, true, false, 0L),
        )
    }
}
