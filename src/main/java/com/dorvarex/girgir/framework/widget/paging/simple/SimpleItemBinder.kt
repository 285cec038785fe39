package com.dorvarex.girgir.framework.widget.paging.simple

import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper

/** Binds the rows of one item type from one layout. */
abstract class SimpleItemBinder<T> {
    abstract fun getLayoutId(): Int

    abstract fun getItemType(): Int

    abstract fun onBind(helper: ItemHelper, item: T, payloads: List<Any>?)
}
