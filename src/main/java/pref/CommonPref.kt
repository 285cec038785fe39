package pref

import com.dorvarex.girgir.framework.util.PrefsUtil

/** The common preferences, as CommonPref.instance() names the app's key-value store. */
object CommonPref {
    @JvmStatic
    fun instance(): PrefsUtil? = PrefsUtil.instance
}
