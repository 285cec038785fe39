// Stand-in for the Hummer IM SDK (not available): its entry point. open(uid) logs the SDK in over
// HummerEngine (the SDK's bridge, in the app's sources) and the native stand-in HummerNative, which
// carries messages over the app's transport to the server stand-in's "hummer" service. Java, as the
// SDK is: its callbacks' parameters are platform types. The one-character methods are the SDK's
// shrunk names for the same calls (ﻪ getState, ￗ open, 虜 close, ﾴ getService, 憎 init, 荒 options,
// Ｗ logger, ﷶ state listener).
package com.syroren.im;

import android.content.Context;
import com.irpcservice.IRPCService;
import com.syroren.im._internals.bridge.helper.HummerEngine;
import com.syroren.im._internals.utility.RequestContext;
import com.syroren.im._internals.utility.RequestIdGenerator;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.HummerOptions;
import com.syroren.im.model.user.User;
import com.syroren.im.service.ChatService;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HMR {
    public enum State { Closed, Opening, Opened, Closing }

    public enum ConnectionState { Disconnected, Connecting, Connected, Reconnecting }

    public enum TokenInvalidCode { EXPIRED, INVALID }

    public enum HMRLogLevel { DEBUG, INFO, WARN, ERROR }

    public interface Completion {
        void onSuccess();

        void onFailed(Error err);
    }

    public interface HummerListener {
        void onForceoutOffline(int code, String desc);

        void onP2PTextMessageReceived(long senderId, TextMessage message);

        void onConnectionStateChanged(ConnectionState from, ConnectionState to, String reason);

        void onHummerTokenWillExpired();

        /** The sender [senderId] revoked its message [uuid]. */
        default void onP2PMessageRevoked(long senderId, String uuid) {
        }
    }

    public interface TokenInvalidListener {
        void onHummerTokenInvalid(TokenInvalidCode code, String desc);

        void onHummerPreviousTokenExpired();
    }

    public interface StateListener {
        void onUpdateHummerState(State fromState, State toState);
    }

    public interface HMRLogger {
        void log(HMRLogLevel level, String message);
    }

    private static volatile State state = State.Closed;
    private static User me = new User(0L);
    private static HummerOptions options = new HummerOptions();
    private static HMRLogger logger;
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private HMR() {
    }

    public static State getState() {
        return state;
    }

    public static State ﻪ() {
        return state;
    }

    private static void setState(State to) {
        State from = state;
        state = to;
        if (logger != null) logger.log(HMRLogLevel.INFO, "state " + from + " -> " + to);
        for (StateListener listener : stateListeners) listener.onUpdateHummerState(from, to);
    }

    public static User getMe() {
        return me;
    }

    /** Binds the SDK to the app's transport, as the SDK's init does. */
    public static void init(IRPCService rpcService) {
        com.syroren.im._internals.bridge.helper.HummerNative.INSTANCE.setTransport(rpcService);
        HummerEngine.getInstance().createRtcEngine(0L, null, null);
    }

    /** init with the app's id; the stand-in needs the transport alone. */
    public static void 憎(Context context, long appId, IRPCService rpcService) {
        init(rpcService);
    }

    public static void 荒(HummerOptions hummerOptions) {
        options = hummerOptions;
    }

    public static void Ｗ(HMRLogger hmrLogger) {
        logger = hmrLogger;
    }

    public static void ﷶ(StateListener listener) {
        stateListeners.add(listener);
    }

    /** Logs [uid] in; the state is Opened once the native side accepts the login. */
    public static void open(long uid, Completion completion) {
        setState(State.Opening);
        RequestId requestId = new RequestId(RequestIdGenerator.INSTANCE.generate());
        RequestContext.current = requestId;
        HummerEngine.login(requestId, 0L, String.valueOf(uid), new byte[0], false, new Completion() {
            @Override
            public void onSuccess() {
                me = new User(uid);
                setState(State.Opened);
                if (completion != null) completion.onSuccess();
            }

            @Override
            public void onFailed(Error err) {
                setState(State.Closed);
                if (completion != null) completion.onFailed(err);
            }
        });
    }

    /** open in a region; the stand-in's server has one. */
    public static void ￗ(long uid, String region, Completion completion) {
        open(uid, completion);
    }

    public static void close(Completion completion) {
        setState(State.Closing);
        RequestContext.current = null;
        HummerEngine.logout(new RequestId(RequestIdGenerator.INSTANCE.generate()), new Completion() {
            @Override
            public void onSuccess() {
                me = new User(0L);
                setState(State.Closed);
                if (completion != null) completion.onSuccess();
            }

            @Override
            public void onFailed(Error err) {
                setState(State.Closed);
                if (completion != null) completion.onFailed(err);
            }
        });
    }

    public static void 虜(Completion completion) {
        close(completion);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ChatService.class) return (T) ChatService.INSTANCE;
        throw new IllegalArgumentException("no Hummer service " + type);
    }

    public static <T> T ﾴ(Class<T> type) {
        return getService(type);
    }
}
