// Stand-in for the RPC transport SDK (not available): one answer or push, its body in [body].
package com.irpcservice

class Message(
    val context: String,
    val traceId: String,
    val headers: Map<String, String>,
    val body: Body
) {
    /** The payload: its encoding ([proto], e.g. "protobuf") and its bytes. */
    class Body(val proto: String, val data: ByteArray)

    override fun toString() = "Message(context=$context, traceId=$traceId, headers=$headers, ${body.data.size} bytes)"
}
