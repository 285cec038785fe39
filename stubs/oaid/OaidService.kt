// Stand-in for the OAID SDK (not available): the device's advertising id is its ANDROID_ID.
package oaid

import android.provider.Settings
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.hiido.api.IOaid

class OaidService : IOaid {
    override suspend fun getOaidSuspend(): String? =
        DrawableUtil.appContext?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
}
