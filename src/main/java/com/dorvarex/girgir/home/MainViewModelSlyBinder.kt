/*
 * Bridges the Sly bus to MainViewModel: messages() declares the event classes it accepts, and
 * handlerMessage routes each incoming Message by the type of its obj to the matching model method.
 * The model is held weakly, so messages are dropped once it is gone.
 */
package com.dorvarex.girgir.home

import android.os.Message
import com.dorvarex.girgir.revenue.api.pay.PayUpEvent
import login.LoginSuccessEvent
import tv.athena.core.sly.SlyBridge
import broadcast.ChatEvent
import java.lang.ref.WeakReference

class `MainViewModel$$SlyBinder`(
    model: MainViewModel,
    private val messageDispatcher: SlyBridge
) : SlyBridge.IMessageHandler {

    private val target: WeakReference<MainViewModel> = WeakReference(model)

    override fun handlerMessage(msg: Message) {
        // Returns without action once the model has been garbage-collected.
        val model = target.get() ?: return
        // The checks are separate ifs, so an obj matching more than one type would reach each
        // matching handler.
        if (msg.obj is LoginSuccessEvent) {
            model.onLoginSuccessEvent(msg.obj as LoginSuccessEvent)
        }
        if (msg.obj is PayUpEvent) {
            model.parsePayUpGradeEvent(msg.obj as PayUpEvent)
        }
        if (msg.obj is ChatEvent) {
            model.onUserGenderChangeUnicast(msg.obj as ChatEvent)
        }
    }

    override fun messages(): ArrayList<SlyBridge.MessageEntry> {
        val list = ArrayList<SlyBridge.MessageEntry>()

        // One entry per event type routed above; the list and the type checks in handlerMessage
        // must stay in step for an event to be both delivered and handled.
        list.add(SlyBridge.MessageEntry(LoginSuccessEvent::class.java, true, false, 0L))
        list.add(SlyBridge.MessageEntry(PayUpEvent::class.java, true, false, 0L))
        list.add(SlyBridge.MessageEntry(ChatEvent::class.java, true, false, 0L))
        return list
    }
}
