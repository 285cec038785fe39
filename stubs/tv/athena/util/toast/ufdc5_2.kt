// Stand-in for the Athena util SDK's toast (not available), under its shrunk names: ﴦ shows a text, ﴯ a string resource.
package tv.athena.util.toast

import android.widget.Toast
import tv.athena.util.AppRuntime

object ufdc5_2 {
    @JvmStatic
    fun ﴦ(text: String?) = Toast.makeText(AppRuntime.getAppContext(), text, Toast.LENGTH_SHORT).show()

    @JvmStatic
    fun ﴯ(resId: Int) = Toast.makeText(AppRuntime.getAppContext(), resId, Toast.LENGTH_SHORT).show()
}
