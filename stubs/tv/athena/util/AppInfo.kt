// Stand-in for the Athena util SDK (not available): the app's package info.
package tv.athena.util

object AppInfo {
    @JvmStatic
    val packageName: String get() = AppRuntime.getAppContext().packageName
}
