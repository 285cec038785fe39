package com.lorranex.turnover.protocol

import protocolmodel.ProtocolResult

/** The answer of one turnover request. */
fun interface ISuccess<T> {
    fun onSuccess(result: ProtocolResult<T>)
}
