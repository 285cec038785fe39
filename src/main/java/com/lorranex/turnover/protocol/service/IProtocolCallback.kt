package com.lorranex.turnover.protocol.service

import protocolmodel.ProtocolError
import protocolmodel.ProtocolResult

/** One request's callback: [get] gives the message the answer is read into. */
interface IProtocolCallback<T> {
    fun get(): T

    fun onProtocolSuccess(result: ProtocolResult<T>)

    fun onProtocolFail(protocolError: ProtocolError, e: Exception?)
}
