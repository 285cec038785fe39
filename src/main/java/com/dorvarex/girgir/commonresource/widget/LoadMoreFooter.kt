/*
 * A centered text view showing the loading-more string, for use as a list's footer.
 */
package com.dorvarex.girgir.commonresource.widget

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.dorvarex.girgir.commonresource.R

/** The "loading more" row under a list. */
class LoadMoreFooter(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER
        setText(R.string.common_loading_more)
    }
}
