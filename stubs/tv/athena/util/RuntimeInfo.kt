// Stand-in for the Athena util SDK (not available): runtime flags, read from AppRuntime.
package tv.athena.util

object RuntimeInfo {
    @JvmStatic
    val isDebuggable: Boolean
        get() = AppRuntime.isDebug
}
