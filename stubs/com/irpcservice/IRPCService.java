// Stand-in for the RPC transport SDK (not available): the long-connection service the app sends
// its requests over and gets its pushes from. Declared in Java, as the SDK is, so that callers may
// take its callback arguments as nullable or not. LocalRPCService is the one implementation.
package com.irpcservice;

import java.util.List;

public interface IRPCService {

    enum State { UNAVAILABLE, CONNECTING, ANONYMOUS, LOGGING_IN, LOGED_IN }

    enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    /** Null until the service has a state. */
    State getState();

    ConnectionState getConnectionState();

    void addEventListener(EventListener listener);

    void addMessageListener(MessageListener listener);

    /** Sends one request; exactly one of the two callbacks gets its answer. Returns its request id. */
    long rpc(RPCParam param, IRPCSuccess success, IRPCFailed failed);

    void subscribeDigitGroups(List<DigitGroup> groups, ISubSuccess success, ISubFailed failed);

    void unsubscribeDigitGroups(List<DigitGroup> groups, ISubSuccess success, ISubFailed failed);

    void subscribeStrGroups(List<String> groups, ISubSuccess success, ISubFailed failed);

    void unsubscribeStrGroups(List<String> groups, ISubSuccess success, ISubFailed failed);

    interface EventListener {
        void onTokenEvent(long seq, int event, String reason);

        void onConnectionChanged(ConnectionState state);

        /** The server ended this login: [uid] logged in elsewhere, for example. */
        void onKickoff(int linkinfo, String uid, long reason);

        void onStateChanged(State fromState, State toState);
    }

    /** Pushes: a unicast to this user, a string-group and a digit-group broadcast. */
    interface MessageListener {
        void onRecv(ServiceId serviceId, Message msg);

        void onRecv(ServiceId serviceId, String group, Message msg);

        void onRecv(ServiceId serviceId, DigitGroup group, Message msg);
    }

    interface IRPCSuccess {
        void onCallback(long requestId, ServiceId serviceId, Message message);
    }

    interface IRPCFailed {
        void onCallback(long requestId, ServiceId serviceId, Code code, Message message);
    }

    interface ISubSuccess {
        void onCallback(long seqId, String context);
    }

    interface ISubFailed {
        void onCallback(long seqId, Code code, String context);
    }
}
