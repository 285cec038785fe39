package com.lorranex.turnover.protocol

import protocolmodel.ProtocolError

/** The failure of one turnover request. */
fun interface IFail {
    fun onFail(error: ProtocolError, e: Exception?)
}
