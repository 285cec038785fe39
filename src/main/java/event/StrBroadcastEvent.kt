package event

/** A push from the server to the string broadcast group [topic]. */
class StrBroadcastEvent(
    val uid: Long,
    val topic: String,
    val serviceName: String,
    val functionName: String,
    val data: ByteArray
) {
    override fun toString() = "StrBroadcastEvent($topic: $serviceName.$functionName, ${data.size} bytes)"
}
