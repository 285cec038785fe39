// Stand-in for the athena SDK's view helpers (not available): a click listener set by an infix call.
package tv.athena.util.infix

import android.view.View

infix fun View.滑(block: (View) -> Unit) = setOnClickListener(block)
