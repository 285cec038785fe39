// Stand-in for the RPC transport SDK (not available): the service and function an answer or push comes from.
package com.irpcservice

data class ServiceId(val serviceName: String, val functionName: String)
