package event

import tv.athena.service.api.ConnectStatus

/** Posted when the RPC service's connection status changes. */
data class ConnectStatusEvent(val status: ConnectStatus)
