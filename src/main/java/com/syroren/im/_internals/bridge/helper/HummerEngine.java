/*
 * Bridges a native messaging layer to Java callers: request methods such as login, logout and
 * refreshToken store a CompletionCallback under a RequestId in a static map, then call
 * HummerNative with that id. The native side later calls handleNotify with an integer type and a
 * binary payload, which is decoded by one of the inner BaseResponse subclasses. The decoded id
 * selects and removes the waiting callback, while broadcast events go to the registered listener
 * and handler sets, mostly through HummerDispatch.runOnMainThread. getInstance must run before any
 * notification can arrive, because the constructor is what registers with HummerNative, and
 * createRtcEngine initializes the native side once.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.LogBuilder;
import com.syroren.im._internals.log.LogManager;
import com.syroren.im._internals.utility.CallbackDispatcher;
import com.syroren.im._internals.utility.CompletionCallback;
import com.syroren.im._internals.utility.OnlineStatusCallback;
import com.syroren.im._internals.utility.RequestContext;
import com.syroren.im._internals.utility.RequestIdGenerator;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.HummerOptions;
import com.syroren.im.model.option.TokenType;
import com.syroren.im.model.user.UserOnlineStatus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * HummerEngine 类用于处理 native 层的通知，并分发给各回调与监听
 */
public class HummerEngine implements HummerNative.NotificationListener {
    
    // 用于刷新凭证的 provider
    public static TokenProvider tokenProvider = null;

    //公共服务选项
    public static HummerOptions options = new HummerOptions();

    /**
     * Listener sets are copy-on-write, so a duplicate add is ignored and a loop sees a snapshot
     * even if a listener is added or removed during dispatch.
     */
    public static final CopyOnWriteArraySet<HMR.TokenInvalidListener> tokenInvalidListeners = new CopyOnWriteArraySet<>();
    public static final CopyOnWriteArraySet<HMR.HummerListener> hummerListeners = new CopyOnWriteArraySet<>();

    /**
     * Kick-out handlers are called on the notifying thread itself, not on the main thread, unlike
     * hummerListeners.
     */
    public static final CopyOnWriteArraySet<KickOutHandler> kickOutHandlers = new CopyOnWriteArraySet<>();

    /**
     * Each pending-request map holds an entry from the call until its result notification removes
     * it. Lookups build a fresh RequestId from the numeric id, so they match only if RequestId
     * compares by value.
     */
    public static Map<RequestId, CompletionCallback> loginCallbacks = new ConcurrentHashMap<>();
    public static Map<RequestId, CompletionCallback> logoutCallbacks = new ConcurrentHashMap<>();
    /**
     * Shared by message requests and refreshToken; only handleMessageResult (type 104) and
     * handleMessageAck (type 106) remove entries from it.
     */
    public static Map<RequestId, CompletionCallback> messageCallbacks = new ConcurrentHashMap<>();
    public final static Map<RequestId, CompletionCallback> p2pCallbacks = new ConcurrentHashMap<>();

    /**
     * Filled elsewhere and drained by handleOnlineStatusResult for type 161.
     */
    public final static Map<RequestId, OnlineStatusCallback<Set<UserOnlineStatus>>> onlineStatusCallbacks = new ConcurrentHashMap<>();

    /**
     * Lazily created by getInstance. Every construction registers another notification listener
     * with HummerNative.
     */
    public static HummerEngine instance;

    /**
     * Set only after a successful native init, so a failed init leaves it false and a later
     * createRtcEngine call tries again.
     */
    public static boolean initialized = false;

    /**
     * 刷新凭证
     */
    public static long refreshToken(String token, HMR.Completion callback) {
        // The id is generated even when callback is null, because the native call always needs
        // one; it is just not stored then.
        RequestId requestId = new RequestId(RequestIdGenerator.generate());
        if (callback != null) {
            CompletionCallback callbackWrapper = new CompletionCallback(requestId, callback);
            messageCallbacks.put(requestId, callbackWrapper);
        }
        // options is passed as it stands, which may be null after setOptions(null).
        return HummerNative.refreshToken1(requestId.getId(), token, options);
    }

    /**
     * 添加踢出处理监听
     */
    public static void addKickOutHandler(KickOutHandler handler) {
        if (handler != null) {
            // Locking the set serializes add and remove with the notify loops, which lock the same
            // object.
            synchronized (kickOutHandlers) {
                kickOutHandlers.add(handler);
            }
        }
    }

    /**
     * 添加 Hummer 状态监听
     */
    public static void addHummerListener(HMR.HummerListener listener) {
        if (listener != null) {
            synchronized (hummerListeners) {
                hummerListeners.add(listener);
            }
        }
    }

    /**
     * 处理登陆
     */
    public static long login(RequestId requestId, long serviceId, String uid, byte[] token, boolean forceLogin, HMR.Completion callback) {
        // The wrapper is built before the state check so that a rejected login can still report
        // its error through it.
        CompletionCallback callbackWrapper = new CompletionCallback(requestId, callback);
        // Login is refused while the SDK is closing or closed, or when requestId is no longer the
        // valid context (for example after a logout has replaced it). In that case no callback is
        // stored, the native side is never called, and 0 is returned.
        if (HMR.getState() == HMR.State.Closing || HMR.getState() == HMR.State.Closed
                || !RequestContext.isValid(requestId)) {
            RequestId current = RequestContext.current;
            Log.i("HummerEngine",
                    LogBuilder.create("login2")
                            .addMessage("Terminal by logout")
                            .addParam("state", HMR.getState())
                            .addParam("currentContext", current == null ? 0L : current.getId())
                            .addParam("requestId", requestId.getId()));
            CallbackDispatcher.dispatchError(callbackWrapper, new Error(ErrorEnum.BAD_USER_ERROR, "Terminal by logout"));
            return 0L;
        }
        // Registered before the native call so that a fast type-103 result still finds its
        // callback.
        loginCallbacks.put(requestId, callbackWrapper);
        // Fallback token type used only when options has been set to null.
        TokenType tokenType = TokenType.THIRD_USER_TOKEN;
        if (null != options) {
            tokenType = options.getTokenType();
        }
        return HummerNative.login(requestId.getId(), serviceId, uid, token, tokenType.getType(), forceLogin);
    }

    /**
     * 去注册踢出监听
     */
    public static void removeKickOutHandler(KickOutHandler handler) {
        if (handler != null) {
            synchronized (kickOutHandlers) {
                kickOutHandlers.remove(handler);
            }
        }
    }

    /**
     * 添加 Token 无效监听
     */
    public static void addTokenInvalidListener(HMR.TokenInvalidListener listener) {
        if (listener != null) {
            synchronized (tokenInvalidListeners) {
                tokenInvalidListeners.add(listener);
            }
        }
    }

    /**
     * 设置选项
     */
    public static void setOptions(HummerOptions options) {
        // Null is accepted and stored; the native strategy is then left as it was.
        HummerEngine.options = options;
        if (options != null) {
            HummerNative.setStrategy(options.getFetchStrategy(), options.isSeqManualMode());
        }
    }

    /**
     * 处理注销
     */

    public static long logout(RequestId requestId, HMR.Completion callback) {
        // Unlike login, logout has no state check: it always registers its callback and reaches
        // the native side.
        CompletionCallback callbackWrapper = new CompletionCallback(requestId, callback);
        logoutCallbacks.put(requestId, callbackWrapper);
        return HummerNative.logout(requestId.getId());
    }
    public HummerEngine() {
        // From this point native notifications are delivered to handleNotify on this instance.
        HummerNative.registerNotificationListener (this);
    }

    /**
     * Synchronized on the class so that concurrent first calls create and register only one
     * instance.
     */
    public synchronized static HummerEngine getInstance() {
        if (instance == null) {
            instance = new HummerEngine();
        }
        return instance;
    }

    public void createRtcEngine(long serviceId, Boolean useDelegateForMessageReceived, Boolean isCallback) {
        synchronized (this) {
            // Checked under this instance's lock, but the flag is static. A null
            // useDelegateForMessageReceived falls back to options' delegate mode, or to a default
            // HummerOptions if options is null; a null isCallback means false. Logging is switched
            // off as part of this first init.
            if (!initialized) {
                Log.setLogger(LogManager.getInstance());
                //初始化Log操作
                LogManager.getInstance().setEnabled(false);

                // 初始化 native 层逻辑
                long ret = HummerNative.init(
                        serviceId,
                        "",
                        null == useDelegateForMessageReceived ? (null != options ? options : new HummerOptions()).getIsDelegateMode() : useDelegateForMessageReceived,
                        null != isCallback ? isCallback : false);
                Log.i("HummerEngine", "createRtcEngine | init end");
                // A negative return from init counts as failure; zero or positive marks the engine
                // initialized.
                if (ret < 0) {
                    Log.e("HummerEngine", "createRtcEngine | init failed");
                } else {
                    // set flag
                    initialized = true;
                }
            }
        }
    }

    @Override
    public void handleNotify(int type, byte[] payload) {
        // Any exception from decoding or dispatch is caught and logged here, so a malformed
        // payload never propagates back into the native caller.
        try {
            switch (type) {
                // 连接状态变化
                case 100:
                    handleConnectionStateChanged(payload);
                    break;
                // 被踢下线
                case 101:
                    // Type 101 is decoded as an int code followed by a string description.
                    CodeDescResponse resp = new CodeDescResponse ();
                    resp.unmarshall (payload);
                    NotifyModels.CodeDesc msg = (NotifyModels.CodeDesc) resp.getValue();
                    notifyForceOffline(msg.getCode(), msg.getDesc());
                    break;

                // 凭证失效，尝试刷新
                case 102:
                    CodeDescResponse resp2 = new CodeDescResponse();
                    resp2.unmarshall(payload);
                    NotifyModels.CodeDesc msg2 = (NotifyModels.CodeDesc) resp2.getValue();
                    refreshTokenOrNotify(new Error(msg2.getCode(), msg2.getDesc()));
                    break;

                // 登录结果
                case 103:
                    // When nothing is waiting, the payload is not even decoded. A result whose id
                    // has no entry makes remove return null, and that null is handed to
                    // dispatchCompletion.
                    if (!loginCallbacks.isEmpty()) {
                        MessageResponse resp3 = new MessageResponse();
                        resp3.unmarshall(payload);
                        NotifyModels.MessageResult msg3 = (NotifyModels.MessageResult) resp3.getValue();
                        final RequestId requestId = new RequestId(msg3.getId());
                        // remove rather than get, so each login callback fires at most once.
                        HummerDispatch.dispatchCompletion(loginCallbacks.remove(requestId), msg3.getCode(), msg3.getDesc());
                    }
                    break;
                case 104:
                    handleMessageResult(payload);
                    break;
                // 注销结果
                case 105:
                    if (!logoutCallbacks.isEmpty()) {
                        RequestResponse resp5 = new RequestResponse();
                        resp5.unmarshall(payload);
                        NotifyModels.RequestResult msg5 = (NotifyModels.RequestResult) resp5.getValue();
                        final RequestId requestId = new RequestId(msg5.getId());
                        HummerDispatch.dispatchCompletion(logoutCallbacks.remove(requestId), msg5.getCode(), msg5.getDesc());
                    }
                    break;
                case 106:
                    handleMessageAck(payload);
                    break;
                // 凭证即将过期
                case 107:
                    handleTokenWillExpire(payload);
                    break;
                // 发送 P2P 消息结果
                case 160:
                    onSendP2PMessageResult(payload);
                    break;
                // 在线状态查询结果
                case 161:
                    handleOnlineStatusResult(payload);
                    break;
                // 收到 P2P 消息
                case 186:
                    handleP2PMessageReceived(payload);
                    break;
                // 返回码上报
                case 202:
                    CombinedEvent resp18 = new CombinedEvent();
                    resp18.unmarshall (payload);
                    NotifyModels.ReturnCodeReport msg18 = (NotifyModels.ReturnCodeReport) resp18.getValue();
                    // The reported name gets the suffix "/And"; for example a name "login" is
                    // reported as "login/And".
                    Reporting.StatsReporter.reportReturnCode(msg18.getCode(), msg18.getName() + "/And", msg18.getId(), msg18.getDesc());
                    break;
                // 内容上报
                case 203:
                    StringPairMessage resp8 = new StringPairMessage();
                    resp8.unmarshall (payload);
                    NotifyModels.ContentReport msg8 = (NotifyModels.ContentReport) resp8.getValue();
                    Reporting.StatsReporter.reportContent(msg8.getName(), msg8.getParams());
                    break;
                default:
                    break;
            }
        } catch (Exception err) {
            // Only the exception message is kept; the payload bytes are not logged.
            Log.e("HummerEngine", "handleNotify | type: " + type + ", err: " + err.getMessage());
        }

    }

    public final void onSendP2PMessageResult(byte[] payload) {
        NotifyModels.SendResultMessage resp = new NotifyModels.SendResultMessage();
        resp.unmarshall(payload);
        NotifyModels.SendResult msg = resp.getValue();
        // Removing by id makes the completion one-shot, and the return code is reported even when
        // no callback was waiting.
        CompletionCallback callbackWrapper = p2pCallbacks.remove(new RequestId(msg.getId()));
        HummerDispatch.dispatchCompletion(callbackWrapper, msg.getCode(), msg.getDesc());
        reportReturnCode("HMRSendP2PMessage", msg.getId(), msg.getCode());
    }

    public final void notifyForceOffline(final int code, final String desc) {
        // Kick-out handlers run synchronously first; the listeners are notified afterwards through
        // the main-thread dispatch.
        synchronized (kickOutHandlers) {
            for (KickOutHandler handler : kickOutHandlers) {
                handler.onHummerKickedResult(new Error(code, desc));
            }
        }
        HummerDispatch.runOnMainThread(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (hummerListeners) {
                    for (HMR.HummerListener listener : hummerListeners) {
                        listener.onForceoutOffline(code, desc);
                    }
                }
            }
        });
    }

    public final void handleMessageResult(byte[] payload) {
        // Same flow as handleMessageAck: decode a ReturnResult (long id, int code, string desc)
        // and complete the matching entry in messageCallbacks.
        if (!messageCallbacks.isEmpty()) {
            ReturnResponse resp = new ReturnResponse();
            resp.unmarshall (payload);
            NotifyModels.ReturnResult msg = (NotifyModels.ReturnResult) resp.getValue();
            final RequestId requestId = new RequestId(msg.getId());
            HummerDispatch.dispatchCompletion(messageCallbacks.remove(requestId), msg.getCode(), msg.getDesc());
        }
    }

    public final void handleMessageAck(byte[] payload) {
        if (!messageCallbacks.isEmpty()) {
            ReturnResponse resp = new ReturnResponse();
            resp.unmarshall (payload);
            NotifyModels.ReturnResult msg = (NotifyModels.ReturnResult) resp.getValue();
            final RequestId requestId = new RequestId(msg.getId());
            HummerDispatch.dispatchCompletion(messageCallbacks.remove(requestId), msg.getCode(), msg.getDesc());
        }
    }

    public final void handleP2PMessageReceived(byte[] payload) {
        NotifyModels.P2PMessageWrapper resp = new NotifyModels.P2PMessageWrapper();
        resp.unmarshall(payload);
        final NotifyModels.P2PMessage message = resp.getValue();

        // A payload that decodes to no message is logged and dropped, and no listener is called.
        if (null == message.getMessage()) {
            Log.e("HummerEngine", "handleOnP2PMessageReceived | message is null");
            return;
        }

        HummerDispatch.runOnMainThread(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (hummerListeners) {
                    for (HMR.HummerListener listener : hummerListeners) {
                        // Only TextMessage content reaches listeners; any other message type is
                        // silently skipped.
                        if (message.getMessage() instanceof TextMessage) {
                            listener.onP2PTextMessageReceived(message.getSenderId(), (TextMessage) message.getMessage());
                        }
                    }
                }
            }
        });
    }

    public final void handleConnectionStateChanged(byte[] payload) {
        ConnectionStateResponse resp = new ConnectionStateResponse();
        resp.unmarshall (payload);
        final NotifyModels.ConnectionStateChange msg = (NotifyModels.ConnectionStateChange) resp.getValue();

        HummerDispatch.runOnMainThread(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (hummerListeners) {
                    for (HMR.HummerListener listener : hummerListeners) {
                        // The native states are used as ordinals into
                        // HMR.ConnectionState.values(), so the native numbering must follow the
                        // enum's declaration order; for example states 0 and 2 map to the first
                        // and third constants.
                        listener.onConnectionStateChanged(HMR.ConnectionState.values()[msg.getOldState()], HMR.ConnectionState.values()[msg.getNewState()], msg.getReason());
                    }
                }
            }
        });
    }

    public final void handleOnlineStatusResult(byte[] payload) {
        NotifyModels.OnlineStatusMessageWrapper resp = new NotifyModels.OnlineStatusMessageWrapper();
        resp.unmarshall(payload);
        NotifyModels.OnlineStatusResult msg = resp.getValue();

        // The callback may be absent; the statuses, code and description are passed on together,
        // then the return code is reported.
        OnlineStatusCallback<Set<UserOnlineStatus>> cb = onlineStatusCallbacks.remove(new RequestId(msg.getId()));
        HummerDispatch.dispatchOnlineStatus(cb, msg.getStatuses(), msg.getCode(), msg.getDesc());
        reportReturnCode("HMRFetchUserOnlineStatus", msg.getId(), msg.getCode());
    }

    public final void handleTokenWillExpire(byte[] payload) {
        // The payload is not decoded; the event carries no data beyond its type.
        HummerDispatch.runOnMainThread(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (hummerListeners) {
                    for (HMR.HummerListener listener : hummerListeners) {
                        listener.onHummerTokenWillExpired();
                    }
                }
            }
        });
    }


    public final void refreshTokenOrNotify(final Error error) {
        if (tokenProvider != null) {
            // The provider is asked for a token for the current user, and an empty or null result
            // counts as no token.
            byte[] realToken = tokenProvider.getToken(HMR.getMe().getId());
            if (realToken != null && realToken.length > 0) {
                // The bytes become a String using the platform default charset. The refresh's
                // completion travels through messageCallbacks like any message request.
                HummerEngine.refreshToken(new String(realToken), new HMR.Completion() {
                    @Override
                    public void onSuccess() {
                        Log.i("HummerEngine", "refreshToken1 succeed by tokenProvider!");
                    }

                    @Override
                    public void onFailed(Error error) {
                        // On a failed refresh, listeners see the refresh's error, not the original
                        // one.
                        notifyPreviousTokenExpired(error);
                    }
                });
            } else {
                Log.e("HummerEngine", "getToken is invalid by tokenProvider!");
                // The original invalid-token error is forwarded whenever no provider is set or it
                // gives no usable token.
                notifyPreviousTokenExpired(error);
            }
        } else {
            notifyPreviousTokenExpired(error);
        }
    }

    public final void notifyPreviousTokenExpired(final Error error) {
        Log.i("HummerEngine","notifyPreviousTokenExpired, errCode: " + error.code);
        // Only the expired-token code reaches listeners; any other code is logged and goes no
        // further.
        if (error.code == ErrorEnum.EXPIRED_TOKEN_EXCEPTION.getCode()) {
            HummerDispatch.runOnMainThread(new HummerDispatch.RunOutActionVisitor() {
                @Override
                public void visit() {
                    synchronized (tokenInvalidListeners) {
                        for (HMR.TokenInvalidListener listener : tokenInvalidListeners) {
                            // Each listener gets both calls in this order: first the invalid-token
                            // callback with code EXPIRED, then the previous-token-expired
                            // callback.
                            listener.onHummerTokenInvalid(HMR.TokenInvalidCode.EXPIRED,error.desc);
                            listener.onHummerPreviousTokenExpired();
                        }
                    }
                }
            });
        }
    }

    public static String generateUUID(){
        return HummerNative.makeUUID();
    }

    public static long getSyncTs() {
        return HummerNative.getSyncTs();
    }


    public static HummerOptions getOptions() {
        return options;
    }

    /**
     * Returns the live static set as a raw type, not a copy.
     */
    public static CopyOnWriteArraySet getHummerListeners() {
        return hummerListeners;
    }
    public static CopyOnWriteArraySet getTokenInvalidListeners() {
        return tokenInvalidListeners;
    }


    /**
     * Implemented by internal components that must react to a forced offline before the public
     * listeners are told.
     */
    public static interface KickOutHandler {
        void onHummerKickedResult(Error error);
    }

    /**
     * Each decoder is a non-static inner class, so it needs an enclosing HummerEngine. Each calls
     * super.unmarshall to load the payload, then pops fields in argument order, since Java
     * evaluates constructor arguments left to right; the field order must match the native
     * encoding.
     */
    public class MessageResponse extends BaseResponse {
        public MessageResponse () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            // Reads two longs, an int code and a string description; handleNotify takes the
            // request id from getId().
            value = new NotifyModels.MessageResult(popLong(), popLong(), popInt(), popString());
        }
    }

    public class StringPairMessage extends BaseResponse {
        public StringPairMessage () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            // Reads a name string followed by a string-to-string map of parameters.
            value = new NotifyModels.ContentReport(popString(), popMap(String.class, String.class));
        }
    }

    public class CombinedEvent extends BaseResponse {
        public CombinedEvent () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            // Reads int code, string name, long id and string desc, in that order.
            value = new NotifyModels.ReturnCodeReport(popInt(), popString(), popLong(), popString());
        }
    }


    /**
     * Decodes the logout result for type 105: a long id, int code and string desc.
     */
    public class RequestResponse extends BaseResponse {
        public RequestResponse () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.RequestResult(popLong(), popInt(), popString());
        }
    }

    /**
     * Reads old state, new state and a reason string for handleConnectionStateChanged.
     */
    public class ConnectionStateResponse extends BaseResponse {
        public ConnectionStateResponse () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.ConnectionStateChange(popInt(), popInt(), popString());
        }
    }

    /**
     * Shared by types 104 and 106; both carry the same long id, int code and string desc layout.
     */
    public class ReturnResponse extends BaseResponse {
        public ReturnResponse () {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.ReturnResult(popLong(), popInt(), popString());
        }
    }

    /**
     * Decodes a payload holding a single int.
     */
    public class SingleValueResponse extends BaseResponse {

        protected SingleValueResponse() {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.SingleValue(popInt());
        }
    }

    /**
     * Decodes three consecutive strings.
     */
    public class TripleStringResponse extends BaseResponse {

        protected TripleStringResponse() {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.TripleString(popString(), popString(), popString());
        }
    }

    /**
     * Used for both force-offline (101) and token-invalid (102) notifications.
     */
    public class CodeDescResponse extends BaseResponse {

        public CodeDescResponse() {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.CodeDesc(popInt(), popString());
        }
    }

    /**
     * Common base for the decoders: value is null until a subclass's unmarshall fills it, and
     * callers cast it to the model type they expect.
     */
    public class BaseResponse extends Marshallable {

        public Object value;

        public BaseResponse() {
            super();
        }

        public Object getValue() {
            return value;
        }

    }

    /**
     * Decodes an int followed by a string into a LogEntry.
     */
    public class LogRecord extends BaseResponse {

        public LogRecord() {
            super();
        }

        @Override
        public void unmarshall(byte[] payload) {
            super.unmarshall(payload);
            value = new NotifyModels.LogEntry(popInt(), popString());
        }
    }

    /**
     * Forwards to the native reporter, which is used after P2P-send and online-status results.
     */
    public void reportReturnCode(String eventName, long id, int code) {
        HummerNative.reportReturnCode(eventName, id, code);
    }

    /**
     * Decoding is deferred into an asynchronous main-thread task, so the payload array is captured
     * and must not be reused by the caller after this returns.
     */
    public void handleLogRecord(byte[] payload) {
        final byte[] finalPayload = payload;
        HummerDispatch.runOnMainThreadAsync(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                LogRecord record = new LogRecord();
                record.unmarshall(finalPayload);
                final NotifyModels.LogEntry msg = (NotifyModels.LogEntry) record.getValue();
                LogManager.getInstance().record(msg.getTag(), msg.getMessage());
            }
        });
    }

}
