// Stand-in for androidx.lifecycle:lifecycle-extensions (deprecated; its 2.2 AAR needs lifecycle
// 2.2, older than this build's): ViewModelProviders.of, a ViewModelProvider of the owner.
package androidx.lifecycle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object ViewModelProviders {
    @JvmStatic
    fun of(fragment: Fragment) = ViewModelProvider(fragment)

    @JvmStatic
    fun of(activity: FragmentActivity) = ViewModelProvider(activity)
}
