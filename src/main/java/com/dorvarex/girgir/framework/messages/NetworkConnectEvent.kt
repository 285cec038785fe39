package com.dorvarex.girgir.framework.messages

/** The network came back ([isConnected]) or was lost. */
class NetworkConnectEvent(val isConnected: Boolean)
