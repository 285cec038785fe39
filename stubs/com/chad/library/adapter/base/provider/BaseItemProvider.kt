// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): draws the rows of one view type.
package com.chad.library.adapter.base.provider

import android.content.Context
import com.chad.library.adapter.base.BaseViewHolder

abstract class BaseItemProvider<T, V : BaseViewHolder> {
    /** The list's context, set when the adapter makes a row. */
    lateinit var mContext: Context

    abstract fun viewType(): Int

    abstract fun layout(): Int

    abstract fun convert(helper: V, data: T?, position: Int)
}
