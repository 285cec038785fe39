// Stand-in for the athena SDK's view helpers (not available): inflating a layout into a parent.
package tv.athena.util.infix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object uf97a_2 {
    /** The view of [layoutId], made for [parent] but not added to it. */
    fun 滑(parent: ViewGroup, layoutId: Int): View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
}
