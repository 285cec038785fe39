/*
 * Routes bus messages to GroupDetailActivity's @MessageBinding handlers by the runtime type of
 * msg.obj. messages() declares the event classes handled, one entry for each type checked in
 * handlerMessage. The activity is held weakly, so a message that arrives after the activity is
 * collected is dropped.
 */
package com.norvino.voicegroup.detail

import android.os.Message

import java.lang.ref.WeakReference

import tv.athena.core.sly.SlyBridge

import event.CurrencyChargeMessage
import event.DynamicRefreshFinishEvent
import event.ExitOrJoinGroupEvent
import event.MemberRemoveEvent
import event.RoleUpdateEvent

import entity.FamilyTitleChangedEvent
import entity.PropUsedMessage

class GroupDetailActivitySlyBinder(target: GroupDetailActivity, private val messageDispatcher: SlyBridge) :
    SlyBridge.IMessageHandler {

    /**
     * A weak reference lets the binder live on in the dispatcher without keeping a finished
     * activity reachable.
     */
    private val mHostWeakReference: WeakReference<*> = WeakReference(target)

    override fun handlerMessage(msg: Message) {
        val target = mHostWeakReference.get() ?: return
        if (target is GroupDetailActivity) {
                // Each type is tested in its own if, so an object matching several listed types
                // reaches every matching handler.
                if (msg.obj is ExitOrJoinGroupEvent) {
                    target.exitOrJoinGroupCloseActivity(msg.obj as ExitOrJoinGroupEvent)
                }
            if(msg.obj is RoleUpdateEvent) {
                target.roleUpdateEvent(msg.obj as RoleUpdateEvent)
            }
            if(msg.obj is MemberRemoveEvent) {
                target.memberRemoveEvent(msg.obj as MemberRemoveEvent)
            }
            if(msg.obj is DynamicRefreshFinishEvent) {
                target.onDynamicRefreshFinish(msg.obj as DynamicRefreshFinishEvent)
            }
            if(msg.obj is PropUsedMessage) {
                target.groupEditChangeEvent(msg.obj as PropUsedMessage)
            }
            if(msg.obj is FamilyTitleChangedEvent) {
                target.familyTitleChangedEvent(msg.obj as FamilyTitleChangedEvent)
            }
            if(msg.obj is CurrencyChargeMessage) {
                target.groupUserUpdateEvent(msg.obj as CurrencyChargeMessage)
            }
        }
    }

    /**
     * Each entry names an event class that handlerMessage dispatches. A new handler needs both an
     * entry here and a branch there.
     */
    override fun messages(): ArrayList<SlyBridge.uf97a_2> {
        val messageDispatcherInfos = ArrayList<SlyBridge.uf97a_2>()
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                ExitOrJoinGroupEvent::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                RoleUpdateEvent::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                MemberRemoveEvent::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                DynamicRefreshFinishEvent::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                PropUsedMessage::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                FamilyTitleChangedEvent::class.java, true, false, 0
            )
        )
        messageDispatcherInfos.add(
            SlyBridge.uf97a_2(
                CurrencyChargeMessage::class.java, true, false, 0
            )
        )


        return messageDispatcherInfos
    }
}
