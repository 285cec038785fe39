/*
 * Registered through IProtocolSender.addMessageListener; receives each push as a ProtocolMessage.
 */
package com.lorranex.turnover.protocol.service

import protocolmodel.ProtocolMessage

/** Every push, undecoded. */
fun interface ProtocolMessageListener {
    fun onRecv(message: ProtocolMessage)
}
