package tv.athena.service.api

/** The RPC service's connection as the app sees it; BINDED is connected and logged in. */
enum class ConnectStatus {
    UNKNOWN, CONNECTING, CONNECTED, BINDED, CLOSED;

    val isConnected: Boolean
        get() = this == CONNECTED || this == BINDED
}
