/*
 * Forwards bus messages to a MinimizeDataSource without keeping it alive. messages() subscribes
 * only to VCCancelInviteEvent, and handlerMessage passes matching events to cancel() while the
 * weak reference still resolves.
 */
package com.duowan.voice.videochat.minimize

import android.os.Message
import com.duowan.voice.videochat.event.VCCancelInviteEvent
import tv.athena.core.sly.SlyBridge
import java.lang.ref.WeakReference

class MinimizeDataSourceSlyBinder(target: MinimizeDataSource, sly: SlyBridge) : SlyBridge.IMessageHandler {

    private var messageDispatcher: SlyBridge? = null
    private var target: WeakReference<MinimizeDataSource>? = null

    init {
        this.target = WeakReference(target)
        this.messageDispatcher = sly
    }

    override fun handlerMessage(msg: Message) {
        val obj = msg.obj
        // Messages are dropped once the data source has been collected.
        val target = this.target?.get() ?: return
        if (obj is VCCancelInviteEvent) {
            target.cancel(obj)
        }
    }

    override fun messages(): ArrayList<SlyBridge.MessageEntry> {
        val messageArray = ArrayList<SlyBridge.MessageEntry>()
        messageArray.add(SlyBridge.MessageEntry(VCCancelInviteEvent::class.java, true, false, 0L))
        return messageArray
    }
}
