/*
 * Bridges SlyBridge messages to a UserModeManager. messages() declares LogoutEvent as the one
 * subscribed message type. handlerMessage passes each LogoutEvent payload to onLogoutSuccess and
 * ignores any other payload.
 */
package com.dorvarex.girgir.personal.usermode;

import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.athena.core.sly.SlyBridge;

import event.LogoutEvent;

public class UserModeManager$$SlyBinder implements SlyBridge.IMessageHandler {

    /**
     * The weak reference means the binder does not keep the manager alive.
     */
    private WeakReference<UserModeManager> target;
    private SlyBridge messageDispatcher;

    public UserModeManager$$SlyBinder(UserModeManager target, SlyBridge messageDispatcher) {
        this.target = new WeakReference(target);
        this.messageDispatcher = messageDispatcher;
    }

    @Override
    public void handlerMessage(Message msg) {
        UserModeManager manager = target.get();
        // Once the manager has been collected, incoming messages are dropped without any error.
        if(manager == null){
           return;
        }
        final Object obj = msg.obj;
        if (obj instanceof LogoutEvent) {
            manager.onLogoutSuccess(((LogoutEvent) obj));
        }
    }

    @Override
    public ArrayList<SlyBridge.uf97a_2> messages() {
        ArrayList<SlyBridge.uf97a_2> msgCenter = new ArrayList<>();

        SlyBridge.uf97a_2 messageInfo = new SlyBridge.uf97a_2(LogoutEvent.class, true, false, 0);
        msgCenter.add(messageInfo);
        return msgCenter;
    }
}
