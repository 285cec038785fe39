// Stand-in for the RPC transport SDK (not available): why a request or subscription failed.
package com.irpcservice

data class Code(val value: Int, val desc: String)
