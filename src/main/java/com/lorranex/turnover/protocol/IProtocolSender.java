/*
 * The contract the turnover service sends through: one generic call per request, listener
 * registration for pushes, and subscription to broadcast groups. Each subscription change reports
 * back through success and failure callbacks that carry a sequence id.
 */
package com.lorranex.turnover.protocol;

import com.google.protobuf.nano.MessageNano;
import com.lorranex.turnover.protocol.service.IProtocolCallback;
import com.lorranex.turnover.protocol.service.ISubFailed;
import com.lorranex.turnover.protocol.service.ISubSuccess;
import com.lorranex.turnover.protocol.service.ProtocolMessageListener;
import com.lorranex.turnover.protocol.service.ProtocolPbListener;
import java.util.List;
import java.util.Map;
import protocolmodel.DigitGroupItem;

/** Sends the turnover protocol's requests and delivers its pushes (ProtocolSender over the RPC transport). */
public interface IProtocolSender {

    /**
     * Raw pushes go to a ProtocolMessageListener; decoded ones go to the ProtocolPbListener
     * overload below.
     */
    void addMessageListener(ProtocolMessageListener listener);

    void addMessageListener(ProtocolPbListener listener);

    <T extends MessageNano> void send(String requestId, String userId, String serviceName, String funcName,
                                      MessageNano protoData, Map<String, String> headers, IProtocolCallback<T> callback);

    /**
     * Groups are named either by digit items or by strings, and each form has its own subscribe
     * and unsubscribe call.
     */
    void subscribeDigitGroups(List<DigitGroupItem> groups, ISubSuccess success, ISubFailed failed);

    void subscribeStrGroups(List<String> groups, ISubSuccess success, ISubFailed failed);

    void unsubscribeDigitGroups(List<DigitGroupItem> groups, ISubSuccess success, ISubFailed failed);

    void unsubscribeStrGroups(List<String> groups, ISubSuccess success, ISubFailed failed);
}
