/*
 * Guards a linear layout manager so that failures in layout or vertical scrolling are logged
 * rather than crashing the RecyclerView. It can also force the predictive-animation setting.
 */
package com.dorvarex.girgir.framework.widget.adapters

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import log.Logger

/**
 * LinearLayoutManager that logs and swallows exceptions thrown during layout and vertical scrolling.
 */
open class LinearLayoutManagerWrapper : LinearLayoutManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    /**
     * Null defers to the superclass for predictive item animations; true or false overrides it.
     */
    var predictiveItemAnimations: Boolean? = null

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            // After logging, the method returns normally, so the layout pass simply ends.
            Logger.e("LinearLayoutManagerWrapper", "onLayoutChildren error", e)
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return try {
            super.scrollVerticallyBy(dy, recycler, state)
        } catch (e: Exception) {
            Logger.e("LinearLayoutManagerWrapper", "scrollVerticallyBy error", e)
            // Reporting 0 pixels scrolled tells RecyclerView nothing moved for this dy.
            0
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean {
        return predictiveItemAnimations ?: super.supportsPredictiveItemAnimations()
    }
}
