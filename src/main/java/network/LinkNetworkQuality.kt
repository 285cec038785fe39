package network

import stream.StreamState

/** The link's network quality (a StreamState kept per update). */
class LinkNetworkQuality : StreamState()
