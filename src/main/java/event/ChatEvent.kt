package event

/**
 * A unicast push from the server to this user: the [serviceName] and [functionName] it comes from
 * and its body [data]. The other ChatEvent names (broadcast, message, payment, protocol, unicast)
 * are this class, and their readers spell the names their own ways: [channel] and the property
 * [type] give the service and the function, so do the functions type() and name().
 */
class ChatEvent(
    @JvmField val uid: Long,
    @JvmField val serviceName: String,
    @JvmField val functionName: String,
    @JvmField val data: ByteArray
) {
    val methodName get() = functionName
    val payload get() = data
    val channel get() = serviceName
    val type get() = functionName

    fun type() = serviceName
    fun name() = functionName
    fun data() = data
    fun getData() = data

    override fun toString() = "ChatEvent($serviceName.$functionName, ${data.size} bytes)"
}
