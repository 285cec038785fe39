/*
 * Holds six optional server settings that cannot change after construction and all default to
 * null. Its toString prints every field by name, and an unset field shows as null.
 */
package app.config

class ServerConfig(val s2sname: String? = null, val serviceName: String? = null, val functionName: String? = null, val broadcastGroupType: Long? = null, val bucket: String? = null, val businessBucket: String? = null) {

    override fun toString(): String {
        return "ServerConfig(s2sname=" + s2sname + ", serviceName=" + serviceName + ", functionName=" + functionName +
                ", broadcastGroupType=" + broadcastGroupType + ", bucket=" + bucket + ", businessBucket=" + businessBucket + ")"
    }
}
