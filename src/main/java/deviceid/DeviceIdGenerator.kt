/*
 * Reads the secure ANDROID_ID setting through the app context and returns an empty string when it
 * is null.
 */
package deviceid

import android.annotation.SuppressLint
import android.provider.Settings
import tv.athena.util.AppRuntime

/** The device's id: its ANDROID_ID. */
class DeviceIdGenerator {
    @SuppressLint("HardwareIds")
    fun generate(): String =
        Settings.Secure.getString(AppRuntime.getAppContext().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
