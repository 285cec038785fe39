/*
 * Caps a wrapping row of search-history chips, then fits the container's height to its rows. On
 * the first layout it unregisters itself and counts wrapped rows from the children's measured
 * widths. It then hides chips beyond the third row in two passes and posts the height change. The
 * counters are fields that are never reset, so one instance serves one pass.
 */
package com.dorvarex.girgir.home.page.search

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.marginStart
import com.google.android.flexbox.FlexboxLayout

class SearchHistoryLayoutListener(
    attachParentView: FlexboxLayout,
    private val itemHeight: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    private val flexboxLayout = attachParentView
    private var lineCount = 0
    private var lastRowCount = 0
    private var visibleCount = 0

    companion object {
        const val TAG = "SearchHistoryOnGlobalLayoutListener"
    }

    override fun onGlobalLayout() {
        // Removed first so that the hiding and resizing below do not run this again.
        flexboxLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val parentViewWidth = flexboxLayout.measuredWidth
        var lastAddWidth = 0
        var itemCount = flexboxLayout.childCount
        for (i in 0 until itemCount) {
            flexboxLayout.getChildAt(i)?.apply {
                // A chip whose running width reaches the parent's width closes the row, and the
                // sum restarts at zero; with width 300 and 100-wide chips, row one closes at the
                // third chip.
                lastAddWidth += (measuredWidth + this.marginStart)
                if (lastAddWidth >= parentViewWidth) {
                    lineCount++
                    lastAddWidth = 0
                    // lastRowCount is the first child index that closes a fourth row; visibleCount
                    // counts each row closed from there on.
                    if (lineCount > 3) {
                        if (lastRowCount == 0)
                            lastRowCount = i
                        visibleCount++
                    }
                }
            }
        }
        lastAddWidth = 0
        var lastAddLineCount = 0
        for (i in visibleCount - 1 downTo 0) {
            flexboxLayout.getChildAt(lastRowCount + i)?.apply {
                if (visibility != View.VISIBLE)
                    return@apply
                lastAddWidth += (measuredWidth + this.marginStart)
                if (lastAddWidth >= parentViewWidth) {
                    lastAddLineCount++
                    visibility = View.GONE
                    lastAddWidth = 0
                    if (lastAddLineCount <= 1)
                        // Since apply is inline, this return leaves onGlobalLayout, skipping the
                        // last loop and the height post.
                        return
                }
            }
        }
        lastAddWidth = 0
        for (i in 0 .. visibleCount) {
            flexboxLayout.getChildAt(lastRowCount + i)?.apply {
                if (visibility != View.VISIBLE)
                    return@apply
                lastAddWidth += (measuredWidth + marginStart)
                if (lastAddWidth >= parentViewWidth) {
                    lineCount++
                    visibility = View.GONE
                    lastAddWidth = 0
                    if (lineCount <= 1)
                        return
                }
            }
        }
        // Posted so the height changes after this layout pass.
        flexboxLayout.post { resizeHeight(lineCount) }
    }

    // Fits the container height to the given number of rows.
    private fun resizeHeight(lines: Int) {
        val layoutParams = flexboxLayout.layoutParams ?: return
        // E.g. 4 rows at itemHeight 40 plus padding 10 top and 10 bottom gives 180.
        layoutParams.height = lines * itemHeight + flexboxLayout.paddingTop + flexboxLayout.paddingBottom
        flexboxLayout.layoutParams = layoutParams
    }

}
