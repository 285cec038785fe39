// Stand-in for the Athena crash-report SDK (not available): the service and its config.
package tv.athena.crash.api

interface ICrashService {
    fun config(): ICrashConfig
}

interface ICrashConfig {
    fun addExtInfo(extInfo: Map<String, String>)
    fun setGUid(guid: String)
    fun setCrashCallback(callback: ICrashCallback)
}
