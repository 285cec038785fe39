package event

/** A push from the server to the digit broadcast group ([type], [id]). */
class DigitGroupBroadcastEvent(
    val uid: Long,
    val type: Long,
    val id: Long,
    val serviceName: String,
    val functionName: String,
    val data: ByteArray
) {
    override fun toString() = "DigitGroupBroadcastEvent($type/$id: $serviceName.$functionName, ${data.size} bytes)"
}
