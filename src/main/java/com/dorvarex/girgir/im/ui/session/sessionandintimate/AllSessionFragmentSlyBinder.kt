/*
 * Routes bus messages to AllSessionFragment's @MessageBinding handlers. messages() declares the
 * four event classes to receive, and handlerMessage checks the type of message.obj and calls the
 * matching handler. The fragment is held weakly, so messages arriving after it is collected are
 * dropped.
 */
package com.dorvarex.girgir.im.ui.session.sessionandintimate

import android.os.Message
import com.dorvarex.girgir.im.data.event.UnRecvReplyFragmentFinishEvent
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.event.OneKeyProtectSwitchEvent
import java.lang.ref.WeakReference
import login.LogoutEvent
import tv.athena.core.sly.SlyBridge

/**
 * AllSessionFragment 的消息绑定类
 */
class AllSessionFragmentSlyBinder: SlyBridge.IMessageHandler {

    /**
     * A weak reference, so registration with the bridge does not keep the fragment alive.
     */
    private val target: WeakReference<AllSessionFragment>

    private val messageDispatcher: SlyBridge

    constructor(target: AllSessionFragment, messageDispatcher: SlyBridge) {
        this.messageDispatcher = messageDispatcher
        this.target = WeakReference(target)
    }

    override fun handlerMessage(message: Message) {
        // Drops the message if the fragment is gone.
        val theTarget = target.get() ?: return
        if (message.obj is OneKeyProtectSwitchEvent) {
            theTarget.onOneKeyProtectSwitchEvent((message.obj as OneKeyProtectSwitchEvent));
        }
        if (message.obj is UnRecvReplyFragmentFinishEvent) {
            theTarget.onUnRecvReplyFragmentFinishEvent((message.obj as UnRecvReplyFragmentFinishEvent));
        }
        if (message.obj is IMOpenStatusEvent) {
            theTarget.onIMOpenEvent((message.obj as IMOpenStatusEvent));
        }
        if (message.obj is LogoutEvent) {
            theTarget.onLogoutEvent((message.obj as LogoutEvent));
        }
    }

    /**
     * A new list is built on each call, with one entry per event class that handlerMessage
     * dispatches.
     */
    override fun messages(): ArrayList<SlyBridge.MessageEntry> {
        val list = ArrayList<SlyBridge.MessageEntry>()
        list.add(SlyBridge.MessageEntry(OneKeyProtectSwitchEvent::class.java, true, false, 0))
        list.add(SlyBridge.MessageEntry(UnRecvReplyFragmentFinishEvent::class.java, true, false, 0))
        list.add(SlyBridge.MessageEntry(IMOpenStatusEvent::class.java, true, false, 0))
        list.add(SlyBridge.MessageEntry(LogoutEvent::class.java, true, false, 0))
        return list
    }

}
